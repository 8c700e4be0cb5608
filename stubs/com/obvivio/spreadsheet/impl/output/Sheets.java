// Stand-in for the spreadsheet library's sheets API.
package com.obvivio.spreadsheet.impl.output;

/** The sheets of a workbook, in tab order. */
public interface Sheets
{
	/** Returns the sheet at the zero-based index, or null. */
	Sheet get( int index );

	/** Returns the sheet of that name, or null. */
	Sheet get( String name );

	Worksheet addWorksheet( );

	/** Moves the sheet to the zero-based index. */
	void move( Sheet sheet, int index );

	int indexOf( Sheet sheet );
}
