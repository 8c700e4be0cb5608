package com.obvivio.birt.report.engine.emitter.xls.emitter;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.RowData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelLayoutEngine;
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
		entry.setProperty( 25, type );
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
}
