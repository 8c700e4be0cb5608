// Stand-in for the spreadsheet library's vertical alignment.
package com.obvivio.spreadsheet.impl.output;

/** Vertical alignment of cell content. */
public enum VAlign { top, center, bottom }
