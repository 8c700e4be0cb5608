package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;

/**
 * A rectangle of data rows on one sheet. Rows are zero-based: the start row is the first data
 * row, with its header row just above it, and the end row the last data row (start row - 1 when
 * there are none). Columns are one-based.
 */
public class Area implements Range
{
	private final String sheetName;
	private final int startRow, endRow, startColumn, endColumn;

	public Area( String sheetName, int startRow, int endRow, int startColumn,
			int endColumn )
	{
		this.sheetName = sheetName;
		this.startRow = startRow;
		this.endRow = endRow;
		this.startColumn = startColumn;
		this.endColumn = endColumn;
	}

	public String getSheetName( )
	{
		return sheetName;
	}

	public int getStartRow( )
	{
		return startRow;
	}

	public int getEndRow( )
	{
		return endRow;
	}

	public int getRowCount( )
	{
		return endRow - startRow + 1;
	}

	public int getStartColumn( )
	{
		return startColumn;
	}

	public int getEndColumn( )
	{
		return endColumn;
	}
}
