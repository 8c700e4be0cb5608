// Stand-in for the spreadsheet library's pivot tables API.
package com.obvivio.spreadsheet.impl.output.pivot;

import com.obvivio.spreadsheet.impl.output.Range;

/**
 * The pivot tables of a worksheet.
 */
public interface PivotTables
{
	/** A pivot table of the cache whose upper-left cell is the range's. */
	PivotTable add( PivotCache cache, Range destination, String name );
}
