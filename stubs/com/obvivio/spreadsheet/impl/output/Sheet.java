// Stand-in for the spreadsheet library's sheet API.
package com.obvivio.spreadsheet.impl.output;

/** A sheet of a workbook. */
public interface Sheet
{
	String getName( );

	void setName( String name );

	void setVisible( boolean visible );
}
