// Stand-in for the spreadsheet library's range, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import org.apache.poi.ss.util.CellRangeAddress;

import com.obvivio.spreadsheet.impl.output.Range;

/** A rectangular range of a worksheet; indices are zero-based and inclusive. */
public class RangeImpl implements Range
{
	protected final WorksheetImpl sheet;

	protected final int row, column, lastRow, lastColumn;

	public RangeImpl( WorksheetImpl sheet, int row, int column, int lastRow, int lastColumn )
	{
		this.sheet = sheet;
		this.row = row;
		this.column = column;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	/** Merges the range; a single cell stays as it is. */
	public void merge( )
	{
		if ( lastRow > row || lastColumn > column )
		{
			sheet.getPoiSheet( ).addMergedRegion( getAddress( ) );
		}
	}

	public CellRangeAddress getAddress( )
	{
		return new CellRangeAddress( row, lastRow, column, lastColumn );
	}

	public WorksheetImpl getWorksheet( )
	{
		return sheet;
	}

	public int getRowIndex( )
	{
		return row;
	}

	public int getColumnIndex( )
	{
		return column;
	}

	public int getLastRowIndex( )
	{
		return lastRow;
	}

	public int getLastColumnIndex( )
	{
		return lastColumn;
	}
}
