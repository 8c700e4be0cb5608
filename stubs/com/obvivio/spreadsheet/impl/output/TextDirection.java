// Stand-in for the spreadsheet library's text direction.
package com.obvivio.spreadsheet.impl.output;

/** Reading order of cell text. */
public enum TextDirection { leftToRight, rightToLeft }
