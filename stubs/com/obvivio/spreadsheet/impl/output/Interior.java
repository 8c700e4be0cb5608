// Stand-in for the spreadsheet library's interior (fill) API.
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

/** Fill of cells or a format. */
public interface Interior
{
	void setColor( Color color );

	void setPatternColor( Color color );

	void setPattern( Pattern pattern );
}
