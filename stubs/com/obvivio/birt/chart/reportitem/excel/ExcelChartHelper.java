// Stand-in for the chart plug-in's Excel output: what it asks of the emitter.
package com.obvivio.birt.chart.reportitem.excel;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * ExcelChartHelper: the emitter's services for a chart generator.
 */
public interface ExcelChartHelper
{
	/**
	 * The data sheet column (pivot field) names that may hold the values of a chart expression,
	 * the likeliest first.
	 */
	String[] getNames( ExtendedItemHandle handle, String expression );
}
