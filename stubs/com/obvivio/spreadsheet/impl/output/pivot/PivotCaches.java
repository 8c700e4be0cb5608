// Stand-in for the spreadsheet library's pivot caches API.
package com.obvivio.spreadsheet.impl.output.pivot;

import com.obvivio.spreadsheet.impl.output.Range;

/**
 * The pivot caches of a workbook.
 */
public interface PivotCaches
{
	/** A cache of the range: its first row names the fields, the other rows are the records. */
	PivotCache create( Range range );

	int getCount( );
}
