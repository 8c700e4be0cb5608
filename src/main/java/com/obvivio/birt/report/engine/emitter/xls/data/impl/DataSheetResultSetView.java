package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;

/**
 * A result set written to a data sheet: a header row of column names and the data rows below
 * it, one area.
 */
public class DataSheetResultSetView implements ResultSetView
{
	private final String[] columnNames;
	private final ListRange range;

	/**
	 * @param sheetName the data sheet
	 * @param columnNames the header row, from column startColumn (one-based) on
	 * @param startRow the first data row (zero-based), the header is just above it
	 * @param rowCount the data rows
	 */
	public DataSheetResultSetView( String sheetName, String[] columnNames,
			int startRow, int rowCount, int startColumn )
	{
		this.columnNames = columnNames;
		range = new ListRange( new Area( sheetName, startRow, startRow + rowCount
				- 1, startColumn, startColumn + columnNames.length - 1 ) );
	}

	public String[] getColumnNames( )
	{
		return columnNames;
	}

	public ListRange getRange( )
	{
		return range;
	}
}
