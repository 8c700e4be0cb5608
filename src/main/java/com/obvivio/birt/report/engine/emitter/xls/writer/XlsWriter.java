package com.obvivio.birt.report.engine.emitter.xls.writer;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.impl.ChartModelHelper;
import org.eclipse.birt.chart.reportitem.BIRTCubeResultSetEvaluator;
import org.eclipse.birt.chart.reportitem.ChartCubeQueryHelper;
import org.eclipse.birt.chart.reportitem.api.ChartItemUtil;
import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.mozilla.javascript.Scriptable;

/**
 * The writer of the spreadsheet emitters: it hands each data of the layout to
 * {@link #outputNormalData}, adds the formulas of the formula engine and writes bookmarks as defined
 * names; a subclass writes the cells into its workbook.
 */
public abstract class XlsWriter implements IExcelWriter
{
	protected XlsContext context;

	/** The rows started on the current sheet. */
	protected int rowIndex;

	/** The rows a pivot table placed above the layout rows pushes them down. */
	protected int rowOffsetByPivotTable;

	/** Whether the current layout sheet holds a pivot table. */
	protected boolean hasPivotTable;

	/** Where the next layout sheet goes among the sheets (zero-based). */
	protected int layoutSheetIndex;

	/** Excel's 1900 date zero: dates up to it are written empty. */
	@SuppressWarnings( "deprecation" )
	protected Date dateZero = new Date( new Date( 0, 0, 1 ).getTime( ) - 1 );

	protected ExcelFormulaEngine formulaEngine;

	private List<String> layoutSheets = new ArrayList<String>( );

	private int savedSheet;

	private int dataSheets;

	private int pivotSheets;

	private int savedRow;

	/** Each written crosstab's pivot table and data sheet view, by the crosstab's element id. */
	protected Map<Long, Object[]> pivotTables = new HashMap<Long, Object[]>( );

	public void setFormulaEngine( ExcelFormulaEngine formulaEngine )
	{
		this.formulaEngine = formulaEngine;
	}

	public void startSheet( double[] coordinates, String pageHeader, String pageFooter, String name )
			throws IOException
	{
		layoutSheets.add( name );
		hasPivotTable = false;
		rowOffsetByPivotTable = 0;
	}

	public void startSheet( String name ) throws IOException
	{
		// A data sheet leaves the state of the layout sheet alone.
	}

	public void outputData( SheetData data, StyleEntry style, int column, int colSpan ) throws IOException
	{
		if ( data.getValue( ) instanceof IForeignContent )
		{
			try
			{
				outputChart( data, column, colSpan );
			}
			catch ( Exception e )
			{
				Logger.getLogger( getClass( ).getName( ) ).log( Level.SEVERE, e.getLocalizedMessage( ), e );
			}
			return;
		}
		outputNormalData( data, style, column, colSpan );
		if ( formulaEngine != null )
		{
			String formula = formulaEngine.getFormula( data, style, getSheetName( getCurrentSheet( ) + 1 ),
					data.getRowIndex( ) - 1 + rowOffsetByPivotTable, column - 1 );
			if ( formula != null )
			{
				setFormula( data, column, formula );
			}
		}
	}

	public void outputData( String sheet, SheetData data, StyleEntry style, int column, int colSpan )
			throws IOException
	{
		setSheet( sheet );
		outputData( data, style, column, colSpan );
	}

	/**
	 * Sets a formula on a cell of the named sheet (zero-based row and column), then goes back to the
	 * current sheet.
	 */
	public void setFormula( String sheet, int row, int column, String formula )
	{
		saveSheet( );
		setSheet( sheet );
		setFormula( row, column, formula );
		restoreSheet( );
	}

	public String defineName( String cells )
	{
		// Nothing in the layout asks for names of its own.
		return null;
	}

	/**
	 * Defines a name for each bookmark, referring to its cells on its layout sheet.
	 */
	protected void outputDefineNames( HashMap<String, BookmarkDef> bookmarks )
	{
		for ( BookmarkDef bookmark : bookmarks.values( ) )
		{
			int index = layoutSheets.indexOf( bookmark.getSheetName( ) );
			String sheet = index < 0 ? bookmark.getSheetName( ) : getSheetName( index + 1 );
			int row = bookmark.getStartRow( ) - 1;
			int column = bookmark.getStartColumn( ) - 1;
			// Containers end on a column; data bookmarks keep an end column of -1.
			boolean range = bookmark.getEndColumn( ) != -1;
			defineName( bookmark.getValidName( ), FormulaUtil.getReference( sheet, row, column,
					range ? bookmark.getEndRow( ) - 1 : row, range ? bookmark.getEndColumn( ) - 1 : column ) );
		}
	}

	/**
	 * Writes a crosstab's data sheet, then its pivot table on the area the crosstab's rows reserved
	 * (one-based layout rows and columns, inclusive). A pivot table taller than the area pushes the
	 * layout rows below it down.
	 */
	public void outputPivotTable( int startRow, int endRow, int startColumn, int endColumn,
			PivotTableHandler handler ) throws Exception
	{
		CrosstabBindings bindings = handler.getCrosstabBindings( );
		ResultSetView view = outputDataSheet( "PivotData", bindings.getColumnNames( ), //$NON-NLS-1$
				bindings.getRows( context.getReportContext( ).getAppContext( ) ) );
		hasPivotTable = true;
		PivotTable pivot = (PivotTable) writePivotTable( startRow + rowOffsetByPivotTable, endRow
				+ rowOffsetByPivotTable, startColumn, endColumn, view, handler );
		pivotTables.put( handler.getCrosstab( ).getModelHandle( ).getID( ), new Object[]{pivot, view} );
		if ( pivot != null )
		{
			Range range = pivot.getTableRange1( );
			rowOffsetByPivotTable += Math.max( 0, range.getLastRowIndex( ) - range.getRowIndex( )
					- endRow + startRow );
		}
	}

	/**
	 * Writes a data sheet named after the prefix, hidden when the context says so: a header row of
	 * the names and the rows below it, dates formatted; then goes back to the current sheet.
	 */
	protected ResultSetView outputDataSheet( String prefix, String[] names, List<Object[]> rows )
			throws IOException
	{
		String name = prefix + ++dataSheets;
		saveSheet( );
		startSheet( name, !context.isHideDataSheets( ) );
		for ( int column = 0; column < names.length; column++ )
		{
			outputData( column, 0, SheetData.STRING, names[column] );
			boolean date = false;
			for ( int row = 0; row < rows.size( ); row++ )
			{
				Object value = rows.get( row )[column];
				if ( value != null )
				{
					outputData( column, row + 1, ExcelUtil.getType( value ), value );
				}
				date |= value instanceof Date;
			}
			if ( date )
			{
				setDateFormat( 1, column, rows.size( ) - 1, 0, "yyyy-mm-dd" ); //$NON-NLS-1$
			}
		}
		restoreSheet( );
		return new DataSheetResultSetView( name, names, 1, rows.size( ), 1 );
	}

	/**
	 * Draws a live chart on the area it reserved: over a data sheet of its rows or, on a cube or
	 * sharing a crosstab, as a pivot chart on a pivot table sheet of its own or on the crosstab's
	 * pivot table once that is written.
	 */
	protected void outputChart( SheetData data, int column, int colSpan ) throws Exception
	{
		IForeignContent content = (IForeignContent) data.getValue( );
		ExtendedItemDesign design = (ExtendedItemDesign) content.getGenerateBy( );
		ExtendedItemHandle handle = (ExtendedItemHandle) design.getHandle( );
		int row = data.getRowIndex( ) + rowOffsetByPivotTable, endRow = row + data.getRowSpan( );
		ReportItemHandle reference = ChartItemUtil.getReportItemReference( handle );
		Object item = reference instanceof ExtendedItemHandle ? ( (ExtendedItemHandle) reference ).getReportItem( ) : null;
		CrosstabReportItemHandle crosstab = item instanceof CrosstabReportItemHandle ? (CrosstabReportItemHandle) item : null;
		CrosstabBindings bindings = crosstab == null ? null : new CrosstabBindings( crosstab );
		Object[] shared = crosstab == null ? null : pivotTables.get( reference.getID( ) );
		ResultSetView view = shared == null ? null : (ResultSetView) shared[1];
		if ( shared == null )
		{
			List<String> names = new ArrayList<String>( );
			List<Object[]> rows = crosstab == null ? getChartRows( handle, names )
					: bindings.getRows( context.getReportContext( ).getAppContext( ) );
			view = outputDataSheet( "ChartData", crosstab == null ? names.toArray( new String[0] ) //$NON-NLS-1$
					: bindings.getColumnNames( ), rows );
		}
		if ( crosstab == null && handle.getCube( ) == null )
		{
			writeChart( row, endRow, column, column + colSpan, content, handle, view );
		}
		else
		{
			writePivotChart( row, endRow, column, column + colSpan, content, design, view, "ChartPivot" //$NON-NLS-1$
					+ ++pivotSheets, shared == null ? null : shared[0], crosstab, bindings );
		}
	}

	/**
	 * The rows of a chart's data, a value per binding of the chart (named in the list): the cells
	 * of its cube query, or its data set's rows, one per category when it groups its categories
	 * (the values aggregated as the value series say).
	 */
	private List<Object[]> getChartRows( ExtendedItemHandle handle, List<String> names ) throws Exception
	{
		Chart cm = ChartItemUtil.getChartFromHandle( handle );
		QueryDefinition query = new QueryDefinition( );
		Map<String, String> functions = new HashMap<String, String>( );
		SeriesDefinition base = ChartUtil.getBaseSeriesDefinitions( cm ).get( 0 );
		if ( ChartItemUtil.isBaseGroupingDefined( base ) )
		{
			GroupDefinition group = new GroupDefinition( "g" ); //$NON-NLS-1$
			group.setKeyExpression( ChartUtil.getCategoryExpressions( cm )[0] );
			query.addGroup( group );
			for ( SeriesDefinition sd : ChartUtil.getValueSeriesDefinitions( cm ) )
			{
				Query q = sd.getDesignTimeSeries( ).getDataDefinition( ).get( 0 );
				functions.put( ChartModelHelper.instance( ).createExpressionCodec( ).getBindingName(
						q.getDefinition( ) ), ChartUtil.getAggregateFuncExpr( sd, base, q ) );
			}
		}
		for ( Iterator<ComputedColumnHandle> c = ChartItemUtil.getAllColumnBindingsIterator( handle ); c.hasNext( ); )
		{
			ComputedColumnHandle column = c.next( );
			Binding binding = new Binding( column.getName( ), new ScriptExpression( column.getExpression( ) ) );
			if ( functions.get( column.getName( ) ) != null )
			{
				binding.setAggrFunction( ChartItemUtil.convertToDtEAggFunction( functions.get( column.getName( ) ) ) );
				binding.addAggregateOn( "g" ); //$NON-NLS-1$
			}
			query.addBinding( binding );
			names.add( column.getName( ) );
		}
		DataSessionContext dsc = new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION,
				handle.getModuleHandle( ) );
		dsc.setAppContext( context.getReportContext( ).getAppContext( ) );
		DataRequestSession session = DataRequestSession.newSession( dsc );
		List<Object[]> rows = new ArrayList<Object[]>( );
		try
		{
			BIRTCubeResultSetEvaluator cube = null;
			IResultIterator it = null;
			if ( handle.getCube( ) != null )
			{
				// the session's execute builds the cube first
				session.defineCube( handle.getCube( ) );
				cube = new BIRTCubeResultSetEvaluator( (ICubeQueryResults) session.execute( session.prepare(
						(ICubeQueryDefinition) new ChartCubeQueryHelper( handle, cm, session.getModelAdaptor( ) )
								.createCubeQuery( null ) ), null, (Scriptable) null ) );
			}
			else
			{
				query.setDataSetName( ChartItemUtil.getBindingDataSet( handle ).getQualifiedName( ) );
				it = session.prepare( query ).execute( (Scriptable) null ).getResultIterator( );
			}
			for ( boolean more = cube != null ? cube.first( ) : it.next( ); more; more = cube != null
					? cube.next( ) : it.next( ) )
			{
				// grouped, only the last row of each category
				if ( it == null || it.getEndingGroupLevel( ) < 2 )
				{
					Object[] row = new Object[names.size( )];
					for ( int i = 0; i < row.length; i++ )
					{
						row[i] = cube != null ? cube.evaluate( ExpressionUtil.createJSDataExpression( names.get( i ) ) )
								: it.getValue( names.get( i ) );
					}
					rows.add( row );
				}
			}
		}
		finally
		{
			session.shutdown( );
		}
		return rows;
	}

	protected void saveSheet( )
	{
		savedSheet = getCurrentSheet( );
		savedRow = rowIndex;
	}

	protected void restoreSheet( )
	{
		setSheet( savedSheet );
		rowIndex = savedRow;
	}

	/**
	 * Applies the style's text transform (capitalize, uppercase, lowercase) to a text value.
	 */
	protected void setTransformStyle( SheetData data, StyleEntry style )
	{
		String transform = (String) style.getProperty( StyleConstant.TEXT_TRANSFORM );
		if ( data.getDataType( ) != SheetData.STRING || transform == null || data.getValue( ) == null )
		{
			return;
		}
		String text = data.getValue( ).toString( );
		if ( "capitalize".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( ExcelUtil.capitalize( text ) );
		}
		else if ( "uppercase".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( text.toUpperCase( ) );
		}
		else if ( "lowercase".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( text.toLowerCase( ) );
		}
	}

	protected abstract void outputNormalData( SheetData data, StyleEntry style, int column, int colSpan );

	/** Sets a formula on the cell of a data (one-based column). */
	protected abstract void setFormula( SheetData data, int column, String formula );

	/** Sets a formula on a cell of the current sheet (zero-based row and column). */
	public abstract void setFormula( int row, int column, String formula );

	/** The name of a sheet (one-based index). */
	protected abstract String getSheetName( int index );

	protected abstract void defineName( String name, String cells );

	/** The zero-based index of the current sheet. */
	protected abstract int getCurrentSheet( );

	protected abstract void setSheet( int index );

	protected abstract void setSheet( String sheet );

	public abstract void startSheet( String name, boolean visible ) throws IOException;

	/** Sets a date format on a block of the current sheet (zero-based, rowCount more rows). */
	public abstract void setDateFormat( int row, int column, int rowCount, int columnCount, String format );

	/** Places a crosstab's pivot table over its data sheet (one-based rows and columns). */
	protected abstract Object writePivotTable( int startRow, int endRow, int startColumn,
			int endColumn, ResultSetView resultSetView, PivotTableHandler handler ) throws Exception;

	/** Draws a live chart over its data sheet on the area (one-based rows and columns). */
	protected abstract void writeChart( int startRow, int endRow, int startColumn, int endColumn,
			IForeignContent content, ExtendedItemHandle handle, ResultSetView resultSetView ) throws Exception;

	/** Draws a pivot chart on the area, bound to the shared pivot table or to one on a new sheet. */
	protected abstract void writePivotChart( int startRow, int endRow, int startColumn, int endColumn,
			IForeignContent content, ExtendedItemDesign design, ResultSetView resultSetView, String sheetName,
			Object sharedPivot, CrosstabReportItemHandle sharedXtab, CrosstabBindings crosstabBindings )
			throws Exception;
}
