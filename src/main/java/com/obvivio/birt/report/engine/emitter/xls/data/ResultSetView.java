package com.obvivio.birt.report.engine.emitter.xls.data;

/**
 * The rows of an item's data (a crosstab's cube data set or a chart's data set) as the
 * workbook holds them.
 */
public interface ResultSetView
{

	/**
	 * @return the column names, in column order
	 */
	String[] getColumnNames( );

	/**
	 * @return the cells that hold the rows
	 */
	Range getRange( );
}
