// Stand-in for the spreadsheet library's cells API.
package com.obvivio.spreadsheet.impl.output;

/** A block of cells; each setter applies to every cell of the block. */
public interface Cells extends Format<Cells>
{
	Range getRange( );

	/** Adds a hyperlink over the block; its target is given by the link's setAddress. */
	Hyperlink addHyperlink( );

	void setTextDirection( TextDirection direction );

	void setWrapText( boolean wrap );

	void setIndentLevel( int level );

	/** Sets the text of the block's top-left cell. */
	void setValue( String value );
}
