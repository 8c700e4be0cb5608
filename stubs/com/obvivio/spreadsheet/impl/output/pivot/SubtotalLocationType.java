// Stand-in for the spreadsheet library's pivot subtotal locations.
package com.obvivio.spreadsheet.impl.output.pivot;

/** Where a field shows its subtotals, if at all. */
public enum SubtotalLocationType { off, atTop, atBottom }
