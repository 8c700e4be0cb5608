// Stand-in for the spreadsheet library's horizontal alignment.
package com.obvivio.spreadsheet.impl.output;

/** Horizontal alignment of cell content. */
public enum HAlign { left, center, right, justify }
