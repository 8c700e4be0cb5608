// Stand-in for the spreadsheet library's range API.
package com.obvivio.spreadsheet.impl.output;

/** A rectangular range of a worksheet; indices are zero-based and inclusive. */
public interface Range
{
	void merge( );

	Worksheet getWorksheet( );

	int getRowIndex( );

	int getColumnIndex( );

	int getLastRowIndex( );

	int getLastColumnIndex( );
}
