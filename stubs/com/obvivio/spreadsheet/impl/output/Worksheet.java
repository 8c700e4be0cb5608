// Stand-in for the spreadsheet library's worksheet API.
package com.obvivio.spreadsheet.impl.output;

import com.obvivio.spreadsheet.impl.output.pivot.PivotTables;
import com.obvivio.spreadsheet.impl.output.shapes.Shapes;

/** A worksheet; row and column indices are zero-based, ranges inclusive. */
public interface Worksheet extends Sheet
{
	Cell getCell( int row, int column );

	Cells getCells( int firstRow, int firstColumn, int lastRow, int lastColumn );

	Range getRange( int firstRow, int firstColumn, int lastRow, int lastColumn );

	Column getColumn( int column );

	Row getRow( int row );

	PageSetup getPageSetup( );

	WorksheetView getWorksheetView( );

	Shapes getShapes( );

	PivotTables getPivotTables( );
}
