// Stand-in for the spreadsheet library's shapes API.
package com.obvivio.spreadsheet.impl.output.shapes;

/** The drawing shapes of a worksheet. */
public interface Shapes
{
	/**
	 * Places a picture at the top-left of a cell span (zero-based, inclusive), sized in points
	 * and kept within the span.
	 */
	void addPicture( byte[] data, int firstRow, int firstColumn, int lastRow, int lastColumn, double width,
			double height );
}
