// Stand-in for the spreadsheet library's defined name API.
package com.obvivio.spreadsheet.impl.output;

/** A defined name of a workbook. */
public interface Name
{
	String getName( );
}
