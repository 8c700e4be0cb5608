package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet;
import com.obvivio.birt.chart.reportitem.excel.XlsxChartGenerator;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.i18n.Messages;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;
import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.HAlign;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.VAlign;
import com.obvivio.spreadsheet.impl.output.Workbook;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCache;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCaches;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

import java.util.logging.Level;

import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.DimensionHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.util.DimensionUtil;

/**
 * XlsxChartUtil: handles the creation of chart in Xlsx document
 */
public class XlsxChartUtil extends ExcelChartUtil
{
	/**
	 * Create an excel chart
	 * 
	 * @param book
	 * @param valueToRender
	 * @param design
	 * @param chartResultSet
	 * @param startColumn
	 * @param endColumn
	 * @param startRow
	 * @param endRow
	 * @throws Exception
	 */
	public static void generateChart( Workbook book, Object valueToRender,
			ExtendedItemHandle design, ResultSetView chartResultSet,
			int startColumn, int endColumn, int startRow, int endRow )
			throws Exception
	{
		// Only handle values that support live charts
		if ( !isLiveChartSupported( valueToRender ) )
		{
			return;
		}

		// The support check above is what makes this cast valid.
		XlsxChartGenerator xlsxChartGenerator = (XlsxChartGenerator) valueToRender;
		xlsxChartGenerator.setUp( new BIRTExcelChartHelper( ) );

		// Stays null when no result set view is given, and formatChart then receives null.
		ExcelChartResultSet resultSet = null;

		if ( chartResultSet != null )
		{
			resultSet = new BirtExcelChartResultSet( design, chartResultSet );
		}

		Worksheet sheet = (Worksheet) book.getActiveSheet( );
		// Each bound is passed one lower than received, so callers give positions one above the
		// generator's indexes.
		Chart chartGraphic = xlsxChartGenerator.createExcelChart( sheet, startRow - 1,
				startColumn - 1, endRow - 1, endColumn - 1 );	
		xlsxChartGenerator.formatChart( chartGraphic, resultSet );

		// Set chart size
		DimensionHandle widthHandle = design.getWidth( );
		DimensionHandle heightHandle = design.getHeight( );
		// The size is applied only when both width and height are set, converted to points first;
		// otherwise the chart keeps the cell span it was created with.
		if ( widthHandle != null && heightHandle != null )
		{
			DimensionValue width = DimensionUtil.convertTo(
					widthHandle.getAbsoluteValue( ), widthHandle.getUnits( ), DesignChoiceConstants.UNITS_PT );
			DimensionValue height = DimensionUtil.convertTo(
					heightHandle.getAbsoluteValue( ), heightHandle.getUnits( ), DesignChoiceConstants.UNITS_PT );

			chartGraphic.setOneCellAnchor( width.getMeasure( ),
					height.getMeasure( ) );
		}

	}

	/**
	 * Generates a pivot table relative excel chart;
	 * 
	 * @param book
	 * @param object
	 * @param design
	 * @param resultSetView
	 * @param layoutSheet
	 * @param wkPivot
	 * @param startColumn
	 * @param endColumn
	 * @param startRow
	 * @param endRow
	 * @param crosstabBindings
	 * @param sharedPivot
	 * @param xtabContext
	 * @throws Exception
	 */
	public static void generatePivotChart( Workbook book, Object object,
			ExtendedItemDesign design, ResultSetView resultSetView,
			Worksheet layoutSheet, Worksheet wkPivot, int startColumn,
			int endColumn, int startRow, int endRow, PivotTable sharedPivot,
			CrosstabReportItemHandle xtabContext, CrosstabBindings crosstabBindings )
			throws Exception
	{
		ExtendedItemHandle handle = (ExtendedItemHandle) design.getHandle( );

		// Only handle values that support live charts
		if ( !isLiveChartSupported( object ) )
		{
			return;
		}

		// Pivot charts need generator support; without it this falls back to a plain chart bound
		// to the result set.
		XlsxChartGenerator xlsxChartGenerator = (XlsxChartGenerator) object;
		xlsxChartGenerator.setUp( new BIRTExcelChartHelper( ) );

		if ( !xlsxChartGenerator.isPivotSupported( ) )
		{
			generateChart( book, object, handle, resultSetView, startColumn,
					endColumn, startRow, endRow );
			return;
		}

		PivotTable pivotTable = sharedPivot;
		
		try
		{
			// Returning here still runs the finally block, which draws the chart and binds it to
			// the shared table without formatting or rendering that table again.
			if ( pivotTable != null )
			{
				// If it reference to a common pivot table, return directly.
				return;
			}
			Range dataSourceRange = null;
			if ( xtabContext != null )
			{
				pivotTable = XlsxPivotTableUtil.generatePivotTable( book,
						wkPivot, xtabContext, design, resultSetView,
						startColumn, endColumn, startRow, endRow, crosstabBindings );

				// A null table is only logged; the finally block then draws an empty chart.
				if ( pivotTable == null )
				{
					logger.log( Level.SEVERE,
							"Failed to create shared pivot table!" ); //$NON-NLS-1$
				}
				// This changes only the local parameter. Its purpose is to make the finally block
				// skip formatting and rendering for a table built from the crosstab.
				sharedPivot = pivotTable;

			}
			else
			{
				dataSourceRange = XlsxPivotTableUtil.getDataRange( book, resultSetView );

				if ( dataSourceRange != null )
				{
					// Create pivot cache directly
					PivotCaches pivotCaches = book.getPivotCaches( );
					PivotCache pivotCache = pivotCaches.create( dataSourceRange );

					// Create a pivot table with the created pivot cache
					Range targetRange = wkPivot.getRange( 0, 0, 0, 0 );
					// The count is read after the cache is created, so every new table gets a name
					// that differs from the earlier ones.
					pivotTable = wkPivot.getPivotTables( ).add( pivotCache,
							targetRange, "PivotTable" //$NON-NLS-1$
									+ pivotCaches.getCount( ) );
				}
				else
				{
					// No data: show a merged cell with the empty pivot table message
					Cells cells  = wkPivot.getCells( startRow - 1, startColumn - 1, endRow - 1, endColumn - 1 );
					cells.setVerticalAlignment( VAlign.center );
					cells.setHorizontalAlignment( HAlign.center );
					Range r = cells.getRange();
					r.merge( );
					cells.setValue(Messages.getString( Messages.EMPTY_PIVOT_TABLE ));
				}
			}
		}
		finally
		{
			// This runs on every path, including early returns and exceptions, so the layout sheet
			// is active again and a chart is always drawn. A failure before the pivot table exists
			// yields an empty chart.
			book.setActiveSheet( layoutSheet );

			Chart chartGraphic = xlsxChartGenerator.createExcelChart( layoutSheet,
					startRow - 1,
					startColumn - 1,
					endRow - 1,
					endColumn - 1 );
			if ( pivotTable != null )
			{
				if ( sharedPivot == null )
				{
					xlsxChartGenerator.formatPivotTable( handle, pivotTable );
					// The table is updated before its range is read, so rendering starts at the
					// table's actual top-left cell.
					pivotTable.update( );
					Range tableRange1 = pivotTable.getTableRange1( );
					Cell cell = wkPivot.getCell( tableRange1.getRowIndex( ),
							tableRange1.getColumnIndex( ) );
					pivotTable.render( cell );
				}

				// Bind the chart to the pivot table
				chartGraphic.setPivotTableReference( null, pivotTable );
				xlsxChartGenerator.formatChart( chartGraphic, null );
			}
			else
			{
				xlsxChartGenerator.formatEmptyChart( chartGraphic );
			}
		}
	}
}
