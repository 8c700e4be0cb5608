// Stand-in for the spreadsheet library's border API.
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

/** One border of a cell, a range or a format. */
public interface Border
{
	void setStyle( BorderStyle style );

	void setColor( Color color );
}
