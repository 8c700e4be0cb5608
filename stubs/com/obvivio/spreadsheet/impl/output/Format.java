// Stand-in for the spreadsheet library's format API.
package com.obvivio.spreadsheet.impl.output;

/**
 * Formatting shared by cell ranges and pivot table formats.
 * 
 * @param <T> the formatted kind of object
 */
public interface Format<T>
{
	Font getFont( );

	Interior getInterior( );

	Borders getBorders( );

	void setHorizontalAlignment( HAlign align );

	void setVerticalAlignment( VAlign align );

	void setNumberFormat( String format );
}
