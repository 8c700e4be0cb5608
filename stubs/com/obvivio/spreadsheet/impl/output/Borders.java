// Stand-in for the spreadsheet library's borders API.
package com.obvivio.spreadsheet.impl.output;

/** The borders of a cell, a range or a format. */
public interface Borders
{
	Border get( BordersIndex index );
}
