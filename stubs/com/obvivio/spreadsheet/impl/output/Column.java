// Stand-in for the spreadsheet library's column API.
package com.obvivio.spreadsheet.impl.output;

/** A worksheet column. */
public interface Column
{
	/** Width in characters of the default font, as in the xlsx column width. */
	void setWidth( double width );
}
