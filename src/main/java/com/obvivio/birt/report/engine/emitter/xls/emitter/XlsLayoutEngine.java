package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.RowData;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.emitter.excel.layout.ContainerSizeInfo;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelLayoutEngine;
import org.eclipse.birt.report.engine.emitter.excel.layout.LayoutUtil;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.eclipse.birt.report.engine.emitter.excel.layout.XlsContainer;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

/**
 * BIRT's Excel layout engine on an {@link XlsContext}: foreign containers keep their bookmark, and
 * the column widths handed to the writer come from {@link #getColumnCoordinates(Page)}.
 */
public class XlsLayoutEngine extends ExcelLayoutEngine
{
	protected XlsContext xlsContext;

	/** The areas the crosstabs' rows reserve on the page: first and last row, first and last x. */
	private final Map<PivotTableHandler, int[]> pivotAreas = new LinkedHashMap<PivotTableHandler, int[]>( );

	public XlsLayoutEngine( XlsContext context, ContentEmitterVisitor contentVisitor )
	{
		super( context, contentVisitor );
		xlsContext = context;
	}

	public void addForeignContainer( IStyle style, HyperlinkDef link, String bookmark )
	{
		addForeignContainer( style, link );
		XlsContainer container = getCurrentContainer( );
		if ( container != null )
		{
			container.setBookmark( bookmark );
		}
	}

	/**
	 * Reserves a live chart's area, its width over whole columns and its height as the row's, like
	 * an image; the writer draws the chart, the data's value, there.
	 */
	public void addChart( IForeignContent chart )
	{
		XlsContainer container = getCurrentContainer( );
		if ( container == null )
		{
			return;
		}
		ContainerSizeInfo parent = container.getSizeInfo( );
		int width = LayoutUtil.getImageWidth( chart.getWidth( ), parent.getWidth( ), parent.getWidth( ),
				context.getDpi( ) );
		int[] x = splitColumns( LayoutUtil.createImage( width ), parent );
		Data data = page.createData( chart, engine.getStyle( chart.getComputedStyle( ),
				new ContainerSizeInfo( x[0], x[1] - x[0] ), parent, getParentStyle( container ) ) );
		data.setHeight( LayoutUtil.getImageHeight( chart.getHeight( ), 0, context.getDpi( ) ) / 1000f );
		data.setStartX( x[0] );
		data.setEndX( x[1] );
		addData( data, container );
	}

	/**
	 * Booleans and dates before 1900 reach the writer as typed data (BIRT's engine turns both into
	 * text); the writer writes the booleans and leaves those dates empty.
	 */
	@Override
	@SuppressWarnings( "deprecation" )
	public Data addDateTime( Object txt, IStyle style, HyperlinkDef link, String bookmark,
			String dateTimeLocale, float height )
	{
		Object value = ( (IDataContent) txt ).getValue( );
		int type = ExcelUtil.getType( value );
		XlsContainer container = getCurrentContainer( );
		if ( container == null || !( type == 6 || type == 0 && ( (Date) value ).getYear( ) < 0 ) )
		{
			return super.addDateTime( txt, style, link, bookmark, dateTimeLocale, height );
		}
		StyleEntry entry = engine.getStyle( style, container.getSizeInfo( ), getParentStyle( container ) );
		setlinkStyle( entry, link );
		entry.setProperty( StyleConstant.DATA_TYPE_PROP, type );
		Data data = page.createData( value, entry );
		data.setHeight( height );
		data.setBookmark( getBookmark( bookmark ) );
		data.setHyperlinkDef( link );
		data.setStartX( container.getSizeInfo( ).getStartCoordinate( ) );
		data.setEndX( container.getSizeInfo( ).getEndCoordinate( ) );
		addData( data, container );
		return data;
	}

	protected StyleEntry getParentStyle( XlsContainer parent )
	{
		return parent == null ? null : parent.getStyle( );
	}

	/**
	 * The column widths of a sheet as the writer takes them; here the page's own coordinates.
	 */
	protected double[] getColumnCoordinates( Page page )
	{
		return page.getCoordinates( );
	}

	/**
	 * Reserves the rows of the crosstab table being ended (the current container) for its pivot
	 * table.
	 */
	public void endPivotTable( PivotTableHandler handler )
	{
		XlsContainer table = getCurrentContainer( );
		if ( table != null )
		{
			ContainerSizeInfo size = table.getSizeInfo( );
			pivotAreas.put( handler, new int[]{table.getStartRow( ) + 1, table.getEndRow( ),
					size.getStartCoordinate( ), size.getEndCoordinate( )} );
		}
	}

	/** The one-based column starting at a coordinate. */
	private static int getColumn( Page page, int x )
	{
		return page.getAxis( ).getColumnIndexByCoordinate( x ) + 1;
	}

	/** The cells of a crosstab are left to its pivot table. */
	@Override
	protected void outputData( Page page, SheetData data, int start, int span ) throws IOException
	{
		for ( int[] area : pivotAreas.values( ) )
		{
			if ( data.getRowIndex( ) >= area[0] && data.getRowIndex( ) <= area[1]
					&& start >= getColumn( page, area[2] ) && start < getColumn( page, area[3] ) )
			{
				return;
			}
		}
		super.outputData( page, data, start, span );
	}

	/** Once the last row of a crosstab's area is written, its pivot table is written on the area. */
	@Override
	protected void outputRowData( Page page, RowData rowData ) throws IOException
	{
		super.outputRowData( page, rowData );
		SheetData[] data = rowData.getRowdata( );
		Iterator<Map.Entry<PivotTableHandler, int[]>> it = pivotAreas.entrySet( ).iterator( );
		while ( data.length > 0 && it.hasNext( ) )
		{
			Map.Entry<PivotTableHandler, int[]> entry = it.next( );
			int[] area = entry.getValue( );
			if ( area[1] == data[0].getRowIndex( ) )
			{
				it.remove( );
				try
				{
					xlsContext.getWriter( ).outputPivotTable( area[0], area[1], getColumn( page,
							area[2] ), getColumn( page, area[3] ) - 1, entry.getKey( ) );
				}
				catch ( Exception e )
				{
					logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
				}
			}
		}
	}

	@Override
	public void outputCacheData( Page page ) throws IOException
	{
		complete( page );
		Iterator<RowData> it = getIterator( page );
		if ( it.hasNext( ) )
		{
			double[] coordinates = getColumnCoordinates( page );
			writer.startSheet( coordinates, page.getHeader( ), page.getFooter( ), page.getSheetName( ) );
			while ( it.hasNext( ) )
			{
				outputRowData( page, it.next( ) );
			}
			writer.endSheet( coordinates, page.getOrientation( ), context.getPageWidth( ),
					context.getPageHeight( ), context.getLeftMargin( ), context.getRightMargin( ),
					context.getTopMargin( ), context.getBottomMargin( ) );
		}
	}

	/**
	 * Ends the writer, which saves the workbook; unlike BIRT's engine, which only logs it, a
	 * failure to save fails the render.
	 */
	@Override
	public void endWriter( )
	{
		try
		{
			writer.end( );
		}
		catch ( IOException e )
		{
			throw new UncheckedIOException( e );
		}
	}
}
