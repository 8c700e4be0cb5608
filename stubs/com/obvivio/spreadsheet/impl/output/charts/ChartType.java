// Stand-in for the spreadsheet library's chart types.
package com.obvivio.spreadsheet.impl.output.charts;

/**
 * The kinds of native chart a series is drawn as (column: vertical bars, bar: horizontal bars).
 */
public enum ChartType { column, bar, line, area, pie }
