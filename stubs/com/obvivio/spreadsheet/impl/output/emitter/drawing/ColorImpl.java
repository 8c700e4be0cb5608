// Stand-in for the spreadsheet library's colour, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.drawing;

import org.apache.poi.xssf.usermodel.XSSFColor;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

/** An RGB colour held as an opaque ARGB POI {@link XSSFColor}. */
public class ColorImpl implements Color
{
	private final XSSFColor color;

	public ColorImpl( int red, int green, int blue )
	{
		color = new XSSFColor( new byte[]{(byte) 255, (byte) red, (byte) green, (byte) blue}, null );
	}

	public XSSFColor getPoiColor( )
	{
		return color;
	}
}
