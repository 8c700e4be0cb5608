// Stand-in for the spreadsheet library's document properties API.
package com.obvivio.spreadsheet.impl.output;

/** Core document properties of a workbook. */
public interface DocumentProperties
{
	void setTitle( String title );

	void setCreator( String creator );

	void setDescription( String description );

	void setSubject( String subject );
}
