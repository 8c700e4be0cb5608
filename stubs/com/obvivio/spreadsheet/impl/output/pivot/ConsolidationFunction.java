// Stand-in for the spreadsheet library's pivot data field functions.
package com.obvivio.spreadsheet.impl.output.pivot;

/** How a data field totals its values. */
public enum ConsolidationFunction { sum, count, average, max, min, stdDev, var }
