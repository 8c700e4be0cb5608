package com.obvivio.birt.report.engine.emitter.xls.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.StyleBuilder;
import org.eclipse.birt.report.engine.layout.pdf.util.PropertyUtil;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.SortElementHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.w3c.dom.css.CSSValue;

/**
 * What the pivot table builders of every spreadsheet format share: the data sheet column names
 * of a crosstab's levels and measures, and the crosstab's cells, functions and styles.
 */
public class ExcelPivotTableUtil
{
	/** Date-time level types from the coarsest to the finest. */
	private static final List<String> DATE_ORDER = Arrays.asList( "year", //$NON-NLS-1$
			"quarter", "month", "week-of-year", "week-of-month", "day-of-year", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"day-of-month", "day", "day-of-week", "hour", "minute", "second" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * A style with the data type of the value it formats.
	 */
	public static class DataStyle
	{
		public IStyle style;
		public String dataType;

		public DataStyle( IStyle style, String dataType )
		{
			this.style = style;
			this.dataType = dataType;
		}
	}

	/**
	 * Orders the grouped date levels from the coarsest (year) to the finest (second), the order
	 * in which a date group creates their fields.
	 */
	public static class LevelDateTypeComparator implements
			Comparator<LevelViewHandle>
	{
		public int compare( LevelViewHandle a, LevelViewHandle b )
		{
			return rank( a ) - rank( b );
		}

		private static int rank( LevelViewHandle lv )
		{
			return DATE_ORDER.indexOf( lv.getCubeLevel( ).getDateTimeLevelType( ) );
		}
	}

	/**
	 * @return the data sheet column name of a level, null without a cube level
	 */
	public static String findFieldName( LevelViewHandle lv )
	{
		return lv.getCubeLevel( ) == null ? null : lv.getCubeLevel( ).getName( );
	}

	/**
	 * @return the data sheet column of a measure among the available names, or null
	 */
	public static String findFieldName( MeasureViewHandle mv,
			String[] availableNames )
	{
		String name = mv.getCubeMeasureName( );
		return Arrays.asList( availableNames ).contains( name ) ? name : null;
	}

	/**
	 * @return the name, with spaces added until it differs from every name given
	 */
	public static String getUniqueFieldName( String name, String[] names )
	{
		while ( Arrays.asList( names ).contains( name ) )
		{
			name += " "; //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * @return the level's sort direction, "asc" or "desc", or null when it is not sorted
	 */
	public static String getSortDirection( LevelViewHandle lv )
	{
		Iterator<?> sorts = lv.sortsIterator( );
		if ( sorts.hasNext( ) )
		{
			return ( (SortElementHandle) sorts.next( ) ).getDirection( );
		}
		return lv.getSortDirection( );
	}

	/**
	 * @return the data engine name of the cube measure's function ("SUM", "AVE", ...), or null
	 */
	public static String findMeasureFunctionName( MeasureViewHandle mv )
			throws BirtException
	{
		MeasureHandle measure = mv.getCubeMeasure( );
		if ( measure == null || measure.getFunction( ) == null )
		{
			return null;
		}
		return DataAdapterUtil.adaptModelAggregationType( measure.getFunction( ) );
	}

	/**
	 * @return the measure's cell that aggregates on the level against the other axis: at its
	 *         grand total when grand is true, else at its innermost level
	 */
	public static AggregationCellHandle getAggregationCell(
			MeasureViewHandle mv, LevelViewHandle lv, boolean grand )
	{
		String level = lv.getCubeLevelName( ), other = null;
		CrosstabReportItemHandle crosstab = mv.getCrosstab( );
		int axis = lv.getAxisType( ), count = crosstab.getDimensionCount( 1 - axis );
		if ( !grand && count > 0 )
		{
			DimensionViewHandle dv = crosstab.getDimension( 1 - axis, count - 1 );
			other = dv.getLevel( dv.getLevelCount( ) - 1 ).getCubeLevelName( );
		}
		return axis == 0 ? mv.getAggregationCell( null, level, null, other )
				: mv.getAggregationCell( null, other, null, level );
	}

	/**
	 * @return the rendered style and data type of the first data item among the contents that
	 *         has a style in the cache, or null
	 */
	public static DataStyle getFirstDataFormatterStyle(
			CrosstabReportItemHandle crosstab, List<?> contents,
			Map<DataItemHandle, IStyle> dataStyleCache )
	{
		for ( Object content : contents )
		{
			IStyle style = dataStyleCache.get( content );
			if ( style != null )
			{
				ComputedColumnHandle binding = ( (ReportItemHandle) crosstab.getModelHandle( ) ).findColumnBinding( ( (DataItemHandle) content ).getResultSetColumn( ) );
				return new DataStyle( style, binding == null ? null
						: binding.getDataType( ) );
			}
		}
		return null;
	}

	/**
	 * @return 0 for no border, else 1 (thin), 2 (medium) or 3 (thick)
	 */
	public static int getBorderWeight( CSSValue borderWidth )
	{
		int width = PropertyUtil.getDimensionValue( borderWidth );
		return width > 0 ? StyleBuilder.convertBorderWeight( width ) : 0;
	}
}
