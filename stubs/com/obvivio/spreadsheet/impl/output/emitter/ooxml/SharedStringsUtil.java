// Stand-in for the spreadsheet library's shared strings helper, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.ooxml;

import org.apache.poi.xssf.usermodel.XSSFFont;

import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.emitter.FontImpl;

/** Makes the fonts of rich-text runs. */
public class SharedStringsUtil
{
	/** Returns a new font of its own (Calibri 11), not tied to any cell. */
	public Font creatNewFontInstance( )
	{
		return new FontImpl( new XSSFFont( ) );
	}
}
