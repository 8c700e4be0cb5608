/*
 * Adapts an XlsWriter to the IExcelWriter interface by forwarding each method, with its arguments
 * and result unchanged. The sheet, row and pivot table state therefore lives only in the wrapped
 * writer, and calls reach it in the order the layout makes them.
 */
package com.obvivio.birt.report.engine.emitter.xls.writer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;

/**
 * The writer the layout writes through: it hands every call on to the {@link XlsWriter} it wraps.
 */
public class WriterDecorator implements IExcelWriter
{
	/**
	 * Protected so a subclass can reach the wrapped writer; nothing checks it, so a null makes the
	 * first forwarded call throw NullPointerException.
	 */
	protected XlsWriter writer;

	public WriterDecorator( XlsWriter writer )
	{
		this.writer = writer;
	}

	public void start( IReportContent report, Map<StyleEntry, Integer> styles,
			HashMap<String, BookmarkDef> bookmarks ) throws IOException
	{
		writer.start( report, styles, bookmarks );
	}

	public void end( ) throws IOException
	{
		writer.end( );
	}

	/**
	 * On an XlsWriter this records the layout sheet name and resets its pivot table state, unlike
	 * the data sheet overload below.
	 */
	public void startSheet( double[] coordinates, String pageHeader, String pageFooter, String name )
			throws IOException
	{
		writer.startSheet( coordinates, pageHeader, pageFooter, name );
	}

	public void startSheet( String name ) throws IOException
	{
		writer.startSheet( name );
	}

	public void endSheet( double[] coordinates, String orientation, int pageWidth, int pageHeight,
			float leftMargin, float rightMargin, float topMargin, float bottomMargin )
	{
		writer.endSheet( coordinates, orientation, pageWidth, pageHeight, leftMargin, rightMargin,
				topMargin, bottomMargin );
	}

	public void endSheet( )
	{
		writer.endSheet( );
	}

	public void startRow( double rowHeight )
	{
		writer.startRow( rowHeight );
	}

	public void startRow( )
	{
		writer.startRow( );
	}

	public void endRow( )
	{
		writer.endRow( );
	}

	public void outputData( SheetData data, StyleEntry style, int column, int colSpan ) throws IOException
	{
		writer.outputData( data, style, column, colSpan );
	}

	/**
	 * XlsWriter switches to the named sheet and leaves it current afterwards.
	 */
	public void outputData( String sheet, SheetData data, StyleEntry style, int column, int colSpan )
			throws IOException
	{
		writer.outputData( sheet, data, style, column, colSpan );
	}

	public void outputData( int col, int row, int type, Object value )
	{
		writer.outputData( col, row, type, value );
	}

	/**
	 * XlsWriter's own version returns null.
	 */
	public String defineName( String cells )
	{
		return writer.defineName( cells );
	}
}
