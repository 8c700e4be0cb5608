package com.obvivio.birt.report.engine.emitter.xls.util;

import com.obvivio.birt.chart.reportitem.excel.ExcelChartHelper;
import com.obvivio.birt.chart.reportitem.excel.ExcelChartResultSet;
import com.obvivio.birt.chart.reportitem.excel.XlsxChartGenerator;
import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.Area;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.ListRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.poi.ss.util.CellRangeAddress;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * ExcelChartUtil: what the Excel emitters share to write chart items as live charts.
 */
public class ExcelChartUtil
{
	protected static final Logger logger = Logger.getLogger( ExcelChartUtil.class.getName( ) );

	/**
	 * Whether the chart item's value is a generator of live charts.
	 */
	public static boolean isLiveChartSupported( Object value )
	{
		return value instanceof XlsxChartGenerator;
	}

	/**
	 * The data sheet column names that may hold a chart expression's values: the binding it
	 * names, then the data set column, cube levels or measure that binding reads.
	 */
	static String[] getNames( ExtendedItemHandle handle, String expression )
	{
		List<String> names = new ArrayList<String>( );
		String binding = ChartModelHelper.instance( ).createExpressionCodec( ).getBindingName( expression );
		if ( binding != null )
		{
			names.add( binding );
			Iterator<ComputedColumnHandle> columns = ChartItemUtil.getAllColumnBindingsIterator( handle );
			while ( columns.hasNext( ) )
			{
				ComputedColumnHandle column = columns.next( );
				if ( binding.equals( column.getName( ) ) )
				{
					expression = column.getExpression( );
					break;
				}
			}
		}
		try
		{
			names.add( ExpressionUtil.getColumnName( expression ) );
			for ( IDimLevel level : ExpressionUtil.getReferencedDimLevel( expression ) )
			{
				names.add( level.getLevelName( ) );
			}
			names.add( ExpressionUtil.getReferencedMeasure( expression ) );
		}
		catch ( BirtException e )
		{
			// not a column, level or measure reference
		}
		names.removeAll( Arrays.asList( (String) null ) );
		return names.toArray( new String[names.size( )] );
	}

	/**
	 * The emitter's services for a chart generator.
	 */
	public static class BIRTExcelChartHelper implements ExcelChartHelper
	{
		public String[] getNames( ExtendedItemHandle handle, String expression )
		{
			return ExcelChartUtil.getNames( handle, expression );
		}
	}

	/**
	 * A chart's data sheet seen by the generator: the column that holds each binding.
	 */
	public static class BirtExcelChartResultSet implements ExcelChartResultSet
	{
		private final ExtendedItemHandle design;
		private final ResultSetView view;

		public BirtExcelChartResultSet( ExtendedItemHandle design, ResultSetView view )
		{
			this.design = design;
			this.view = view;
		}

		public String getReference( String expression )
		{
			if ( expression == null )
			{
				return null;
			}
			// rows zero-based with the header just above the start row, columns one-based
			Area area = ( (ListRange) view.getRange( ) ).getAreas( ).get( 0 );
			List<String> columns = Arrays.asList( view.getColumnNames( ) );
			for ( String name : ExcelChartUtil.getNames( design, expression ) )
			{
				int index = columns.indexOf( name );
				if ( index >= 0 && area.getRowCount( ) > 0 )
				{
					int column = area.getStartColumn( ) - 1 + index;
					return new CellRangeAddress( area.getStartRow( ), area.getEndRow( ), column,
							column ).formatAsString( area.getSheetName( ), true );
				}
			}
			return null;
		}
	}
}
