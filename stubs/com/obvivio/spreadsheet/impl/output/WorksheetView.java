// Stand-in for the spreadsheet library's worksheet view API.
package com.obvivio.spreadsheet.impl.output;

/** How a worksheet is shown. */
public interface WorksheetView
{
	void setDisplayGridlines( boolean display );

	void setRightToLeft( boolean rightToLeft );
}
