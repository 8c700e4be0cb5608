// Stand-in for the spreadsheet library's chart API, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.charts;

import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

/**
 * A native chart drawn over a cell range of a sheet.
 */
public interface Chart
{
	/** Anchors the chart at its first cell only, with the given size in points. */
	void setOneCellAnchor( double width, double height );

	/** Makes this a pivot chart of the table; fileName (none when null) prefixes the source name. */
	void setPivotTableReference( String fileName, PivotTable pivotTable );

	/**
	 * The references of the referenced pivot table: its row labels (or null), then one per data
	 * column without grand totals; null when the chart has no pivot table.
	 */
	String[] getPivotReferences( );

	void setTitle( String title );

	void setLegend( boolean visible );

	/**
	 * Adds a series over A1 references with sheet name (categories may be null); a null title
	 * takes the cell above the values.
	 */
	void addSeries( ChartType type, boolean stacked, String title, String categories,
			String values );
}
