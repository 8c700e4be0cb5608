// Stand-in for the spreadsheet library's row API.
package com.obvivio.spreadsheet.impl.output;

/** A worksheet row. */
public interface Row
{
	/** Height in points. */
	void setHeight( double height );
}
