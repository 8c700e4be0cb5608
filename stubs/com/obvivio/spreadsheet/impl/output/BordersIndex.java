// Stand-in for the spreadsheet library's border index.
package com.obvivio.spreadsheet.impl.output;

/** Which border of a cell or range. */
public enum BordersIndex { top, bottom, left, right, diagonalDown, insideHorizontal, insideVertical }
