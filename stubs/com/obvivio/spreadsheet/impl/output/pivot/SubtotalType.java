// Stand-in for the spreadsheet library's pivot subtotal types.
package com.obvivio.spreadsheet.impl.output.pivot;

/** The subtotals a field can show; automatic uses the data field's own function. */
public enum SubtotalType { automatic, sum, count, countNums, average, min, max, stdDev, stdDevp, var, varp }
