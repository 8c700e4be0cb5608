// Stand-in for the spreadsheet library's pivot field sort orders.
package com.obvivio.spreadsheet.impl.output.pivot;

/** How a pivot field sorts its items. */
public enum SortOrder { manual, ascending, descending }
