// Stand-in for the chart plug-in's Excel output: the chart's data as cells of a workbook.
package com.obvivio.birt.chart.reportitem.excel;

/**
 * ExcelChartResultSet: where the rows a chart reads lie in the workbook.
 */
public interface ExcelChartResultSet
{
	/**
	 * The A1 reference, with sheet name, of the data cells (header row excluded) of the column
	 * holding the expression's values; null when no column holds them or there are no rows.
	 */
	String getReference( String expression );
}
