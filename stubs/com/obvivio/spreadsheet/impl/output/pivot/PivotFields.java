// Stand-in for the spreadsheet library's pivot field list API.
package com.obvivio.spreadsheet.impl.output.pivot;

/**
 * The fields of one area of a pivot table, in order; it follows later changes.
 */
public interface PivotFields
{
	int getCount( );

	PivotField get( int index );
}
