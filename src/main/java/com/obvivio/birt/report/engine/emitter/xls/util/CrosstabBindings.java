package com.obvivio.birt.report.engine.emitter.xls.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.olap.TabularCubeHandle;
import org.eclipse.birt.report.model.api.olap.TabularLevelHandle;
import org.mozilla.javascript.Scriptable;

/**
 * The data sheet columns of a crosstab, over its cube's data set: one per level (named as
 * {@link ExcelPivotTableUtil#findFieldName(LevelViewHandle)} names it), one per measure (named
 * after the cube measure), and for a time dimension whose date levels all come from one date
 * column, one more column with that date, the merged date column.
 */
public class CrosstabBindings
{
	/** Date-time level types, and the calendar fields of the types after "quarter". */
	private static final List<String> DATE_TYPES = Arrays.asList( "quarter", "month", "year", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"week-of-year", "week-of-month", "day-of-year", "day-of-week", "hour", "minute", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"second" ); //$NON-NLS-1$
	private static final int[] DATE_FIELDS = {Calendar.DAY_OF_MONTH, Calendar.MONTH,
			Calendar.MONTH, Calendar.YEAR, Calendar.WEEK_OF_YEAR, Calendar.WEEK_OF_MONTH,
			Calendar.DAY_OF_YEAR, Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
			Calendar.SECOND};
	private final CrosstabReportItemHandle crosstab;
	private final List<String> names = new ArrayList<String>( );
	/** The data set expression of each column. */
	private final List<String> expressions = new ArrayList<String>( );
	/** The date-time level type a column takes of its date, or null for the value as is. */
	private final List<String> dateTypes = new ArrayList<String>( );
	private final Map<String, MergedDateBinding> mergedBindings = new HashMap<String, MergedDateBinding>( );

	public CrosstabBindings( CrosstabReportItemHandle crosstab )
	{
		this.crosstab = crosstab;
		for ( int axis = 0; axis < 2; axis++ )
		{
			for ( int i = 0; i < crosstab.getDimensionCount( axis ); i++ )
			{
				DimensionViewHandle dv = crosstab.getDimension( axis, i );
				String dateColumn = null;
				boolean merged = dv.getCubeDimension( ).isTimeType( );
				for ( int j = 0; j < dv.getLevelCount( ); j++ )
				{
					LevelViewHandle lv = dv.getLevel( j );
					TabularLevelHandle level = (TabularLevelHandle) lv.getCubeLevel( );
					String type = level.getDateTimeLevelType( );
					add( ExcelPivotTableUtil.findFieldName( lv ), level.getColumnName( ), type );
					merged &= type != null
							&& ( dateColumn == null || dateColumn.equals( level.getColumnName( ) ) );
					dateColumn = level.getColumnName( );
				}
				if ( merged && dateColumn != null )
				{
					String name = ExcelPivotTableUtil.getUniqueFieldName( dv.getCubeDimensionName( ),
							getColumnNames( ) );
					add( name, dateColumn, null );
					mergedBindings.put( dv.getCubeDimensionName( ),
							new MergedDateBinding( name, dv ) );
				}
			}
		}
		for ( MeasureViewHandle mv : crosstab.getAllMeasures( ) )
		{
			if ( mv.getCubeMeasure( ) != null && !mv.getCubeMeasure( ).isCalculated( ) )
			{
				names.add( mv.getCubeMeasureName( ) );
				expressions.add( mv.getCubeMeasure( ).getMeasureExpression( ) );
				dateTypes.add( null );
			}
		}
	}

	private void add( String name, String column, String dateType )
	{
		names.add( name );
		expressions.add( ExpressionUtil.createJSDataSetRowExpression( column ) );
		dateTypes.add( dateType );
	}

	/**
	 * @return the merged date column of the dimension, or null when it has none
	 */
	public MergedDateBinding getMergedLevelBinding( DimensionViewHandle dv )
	{
		return mergedBindings.get( dv.getCubeDimensionName( ) );
	}

	/**
	 * @return the data sheet header: the column names in column order
	 */
	public String[] getColumnNames( )
	{
		return names.toArray( new String[names.size( )] );
	}

	/**
	 * Runs the cube's data set and gives the data sheet rows, one value per column name.
	 *
	 * @param appContext the report's application context (class loader, connections)
	 */
	public List<Object[]> getRows( Map<?, ?> appContext ) throws BirtException
	{
		DataSessionContext context = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				crosstab.getModuleHandle( ) );
		context.setAppContext( appContext );
		DataRequestSession session = DataRequestSession.newSession( context );
		List<Object[]> rows = new ArrayList<Object[]>( );
		try
		{
			QueryDefinition query = new QueryDefinition( );
			query.setDataSetName( ( (TabularCubeHandle) crosstab.getCube( ) ).getDataSet( )
					.getQualifiedName( ) );
			for ( int i = 0; i < names.size( ); i++ )
			{
				query.addBinding( new Binding( "c" + i, new ScriptExpression( expressions.get( i ) ) ) ); //$NON-NLS-1$
			}
			IResultIterator it = session.prepare( query )
					.execute( (Scriptable) null )
					.getResultIterator( );
			Calendar calendar = Calendar.getInstance( );
			while ( it.next( ) )
			{
				Object[] row = new Object[names.size( )];
				for ( int i = 0; i < row.length; i++ )
				{
					row[i] = it.getValue( "c" + i ); //$NON-NLS-1$
					if ( row[i] instanceof Date && dateTypes.get( i ) != null )
					{
						calendar.setTime( (Date) row[i] );
						row[i] = getDatePart( calendar, dateTypes.get( i ) );
					}
				}
				rows.add( row );
			}
			it.close( );
		}
		finally
		{
			session.shutdown( );
		}
		return rows;
	}

	/**
	 * @return the part of the date that a date-time level type keeps, as the cube computes it
	 */
	private static Object getDatePart( Calendar c, String type )
	{
		int i = DATE_TYPES.indexOf( type ), v = c.get( DATE_FIELDS[i + 1] );
		return i == 1 ? v + 1 : i == 0 ? v / 3 + 1 : v;
	}
}
