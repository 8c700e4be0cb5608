// Stand-in for the spreadsheet library's pivot cache API.
package com.obvivio.spreadsheet.impl.output.pivot;

/**
 * The source data of pivot tables.
 */
public interface PivotCache
{
}
