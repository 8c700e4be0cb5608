// Stand-in for the spreadsheet library's font API.
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

/** Font of cells, a format or a rich-text run. */
public interface Font
{
	void setBold( boolean bold );

	void setItalic( boolean italic );

	void setStrikeThrough( boolean strikeThrough );

	void setUnderline( UnderlineStyle underline );

	/** Size in points. */
	void setSize( float size );

	void setName( String name );

	void setColor( Color color );
}
