// Stand-in for the spreadsheet library's hyperlink API.
package com.obvivio.spreadsheet.impl.output;

/** A hyperlink over cells: a URL, or a link to a defined name. */
public interface Hyperlink
{
	void setAddress( String address );

	void setAddress( Name name );

	void setScreenTip( String screenTip );
}
