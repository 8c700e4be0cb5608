// Stand-in for the spreadsheet library's drawing factory, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.drawing;

import com.obvivio.spreadsheet.impl.output.drawing.Color;

/** Makes drawing objects. */
public class PackageFactory
{
	public static Color createColor( int red, int green, int blue )
	{
		return new ColorImpl( red, green, blue );
	}
}
