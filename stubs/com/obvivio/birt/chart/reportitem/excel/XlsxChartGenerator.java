// Stand-in for the chart plug-in's Excel output: native charts from a BIRT chart model.
package com.obvivio.birt.chart.reportitem.excel;

import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.charts.ChartType;
import com.obvivio.spreadsheet.impl.output.emitter.charts.ChartImpl;
import com.obvivio.spreadsheet.impl.output.pivot.ConsolidationFunction;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.layout.TitleBlock;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * XlsxChartGenerator: draws a BIRT chart model as a native xlsx chart, its series bound to the
 * chart's data sheet or to a pivot table.
 */
public class XlsxChartGenerator
{
	private final org.eclipse.birt.chart.model.Chart model;
	private ExcelChartHelper helper;

	public XlsxChartGenerator( org.eclipse.birt.chart.model.Chart model )
	{
		this.model = model;
	}

	public void setUp( ExcelChartHelper helper )
	{
		this.helper = helper;
	}

	public boolean isPivotSupported( )
	{
		return true;
	}

	/**
	 * Creates an empty chart over the cells (zero-based, inclusive).
	 */
	public Chart createExcelChart( Worksheet sheet, int firstRow, int firstColumn, int lastRow,
			int lastColumn )
	{
		return new ChartImpl( sheet, firstRow, firstColumn, lastRow, lastColumn );
	}

	/**
	 * Adds a series per value series of the model over the result set's columns or, without a
	 * result set, a series per data column of the chart's pivot table.
	 */
	public void formatChart( Chart chart, ExcelChartResultSet resultSet )
	{
		formatEmptyChart( chart );
		String[] pivot = resultSet == null ? chart.getPivotReferences( ) : null;
		SeriesDefinition[] definitions = ChartUtil.getValueSeriesDefinitions( model );
		if ( ( resultSet == null && pivot == null ) || definitions.length == 0 )
		{
			return;
		}
		if ( pivot != null )
		{
			// the data fields follow the value series, repeated for each column item
			for ( int i = 1; i < pivot.length; i++ )
			{
				Series series = definitions[( i - 1 ) % definitions.length].getDesignTimeSeries( );
				chart.addSeries( getType( series ), series.isStacked( ), null, pivot[0], pivot[i] );
			}
		}
		else
		{
			String[] categories = ChartUtil.getCategoryExpressions( model );
			String category = categories.length == 0 ? null
					: resultSet.getReference( categories[0] );
			for ( SeriesDefinition definition : definitions )
			{
				Series series = definition.getDesignTimeSeries( );
				String values = resultSet.getReference( getExpression( series ) );
				if ( values != null )
				{
					Object id = series.getSeriesIdentifier( );
					chart.addSeries( getType( series ), series.isStacked( ),
							id == null || "".equals( id ) ? null : id.toString( ), //$NON-NLS-1$
							category, values );
				}
			}
		}
		chart.setLegend( model.getLegend( ) != null && model.getLegend( ).isVisible( ) );
	}

	/**
	 * Lays the model out on the pivot table: categories as row fields, series groupings as column
	 * fields and value series as data fields with their aggregations.
	 */
	public void formatPivotTable( ExtendedItemHandle handle, PivotTable pivotTable )
			throws ChartException
	{
		for ( String expression : ChartUtil.getCategoryExpressions( model ) )
		{
			String name = getField( handle, pivotTable, expression );
			if ( name != null )
			{
				pivotTable.addRowField( name );
			}
		}
		for ( String expression : ChartUtil.getYOptoinalExpressions( model ) )
		{
			String name = getField( handle, pivotTable, expression );
			if ( name != null )
			{
				pivotTable.addColumnField( name );
			}
		}
		SeriesDefinition base = ChartUtil.getBaseSeriesDefinitions( model ).get( 0 );
		for ( SeriesDefinition definition : ChartUtil.getValueSeriesDefinitions( model ) )
		{
			Query query = definition.getDesignTimeSeries( ).getDataDefinition( ).get( 0 );
			String name = getField( handle, pivotTable, query.getDefinition( ) );
			if ( name != null )
			{
				pivotTable.addDataField( name ).setFunction( getFunction(
						ChartUtil.getAggregateFuncExpr( definition, base, query ) ) );
			}
		}
	}

	/**
	 * Gives the chart the model's title only.
	 */
	public void formatEmptyChart( Chart chart )
	{
		TitleBlock title = model.getTitle( );
		if ( title != null && title.isVisible( ) && title.getLabel( ).getCaption( ) != null )
		{
			chart.setTitle( title.getLabel( ).getCaption( ).getValue( ) );
		}
	}

	private String getField( ExtendedItemHandle handle, PivotTable pivotTable, String expression )
	{
		for ( String name : helper.getNames( handle, expression ) )
		{
			if ( pivotTable.getHiddenField( name ) != null )
			{
				return name;
			}
		}
		return null;
	}

	private static String getExpression( Series series )
	{
		return series.getDataDefinition( ).isEmpty( ) ? null
				: series.getDataDefinition( ).get( 0 ).getDefinition( );
	}

	private ChartType getType( Series series )
	{
		if ( !( model instanceof ChartWithAxes ) )
		{
			return ChartType.pie;
		}
		if ( series instanceof AreaSeries )
		{
			return ChartType.area;
		}
		if ( series instanceof LineSeries )
		{
			return ChartType.line;
		}
		return ( (ChartWithAxes) model ).isTransposed( ) ? ChartType.bar : ChartType.column;
	}

	private static ConsolidationFunction getFunction( String aggregation )
	{
		// BIRT's aggregation names (Sum, Average, Count, Max, Min...)
		if ( aggregation == null )
		{
			return ConsolidationFunction.sum;
		}
		switch ( aggregation )
		{
			case "Average" : //$NON-NLS-1$
				return ConsolidationFunction.average;
			case "Count" : //$NON-NLS-1$
				return ConsolidationFunction.count;
			case "Max" : //$NON-NLS-1$
				return ConsolidationFunction.max;
			case "Min" : //$NON-NLS-1$
				return ConsolidationFunction.min;
			default :
				return ConsolidationFunction.sum;
		}
	}
}
