// Stand-in for the spreadsheet library's underline style.
package com.obvivio.spreadsheet.impl.output;

/** Underline of a font. */
public enum UnderlineStyle { single }
