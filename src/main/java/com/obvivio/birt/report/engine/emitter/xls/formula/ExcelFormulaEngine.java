package com.obvivio.birt.report.engine.emitter.xls.formula;

import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.report.engine.content.IBandContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IElement;
import org.eclipse.birt.report.engine.content.IGroupContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.ir.DataItemDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.model.api.AggregationArgumentHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;

/**
 * Keeps a report's aggregation totals live in the workbook: a data item bound to a SUM, COUNT, AVE,
 * MAX or MIN of a detail column of its own table or list, over the whole of it or over one of its
 * groups, is written as the Excel formula over the cells where that column's detail values were
 * written. A total below its details gets its formula as it is written, any other once the report
 * is written.
 */
public class ExcelFormulaEngine
{
	private static final Pattern ROW = Pattern.compile( "\\s*row\\s*\\[\\s*[\"'](.+)[\"']\\s*\\]\\s*" ); //$NON-NLS-1$

	private static final Map<String, String> FUNCTIONS = Map.of( "SUM", "SUM", "COUNT", "COUNTA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"AVE", "AVERAGE", "MAX", "MAX", "MIN", "MIN" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private XlsContext context;

	/** What each data item of the design is: a detail column, a total, or nothing (null). */
	private Map<DataItemHandle, Kind> kinds = new HashMap<DataItemHandle, Kind>( );

	/** The detail values and totals added and not yet written. */
	private Map<SheetData, Item> items = new IdentityHashMap<SheetData, Item>( );

	/** The cells written for each detail column, by table, list or group instance. */
	private Map<IContent, Map<String, List<Cells>>> cells = new IdentityHashMap<IContent, Map<String, List<Cells>>>( );

	/** Totals written before their details. */
	private List<Item> pending = new ArrayList<Item>( );

	public ExcelFormulaEngine( XlsContext context )
	{
		this.context = context;
	}

	public void start( IReportContent report )
	{
		context.getWriter( ).setFormulaEngine( this );
	}

	/**
	 * Notes a data the emitter added if it is a detail value or a total.
	 */
	public void addData( Data data, IDataContent content )
	{
		Object design = content.getGenerateBy( );
		Kind kind = design instanceof DataItemDesign
				? getKind( (DataItemHandle) ( (DataItemDesign) design ).getHandle( ) )
				: null;
		if ( kind == null )
		{
			return;
		}
		Item item = new Item( );
		item.kind = kind;
		IContent child = content;
		for ( IElement e = content.getParent( ); e instanceof IContent; child = (IContent) e, e = e.getParent( ) )
		{
			IContent c = (IContent) e;
			Object generateBy = c.getGenerateBy( );
			boolean listing = !( c instanceof IGroupContent ) && generateBy instanceof ReportItemDesign
					&& ( (ReportItemDesign) generateBy ).getID( ) == kind.listing;
			if ( kind.function == null ? listing || c instanceof IGroupContent
					: kind.group == null ? listing : c instanceof IGroupContent
							&& kind.group.equals( ( (ReportItemDesign) generateBy ).getHandle( ).getName( ) ) )
			{
				item.scopes.add( c );
				item.footer = child instanceof IBandContent
						&& ( ( (IBandContent) child ).getBandType( ) == IBandContent.BAND_FOOTER
								|| ( (IBandContent) child ).getBandType( ) == IBandContent.BAND_GROUP_FOOTER );
			}
			if ( listing )
			{
				break;
			}
		}
		if ( !item.scopes.isEmpty( ) )
		{
			items.put( data, item );
		}
	}

	/**
	 * Called by the writer for each data it writes (zero-based row and column on the named sheet):
	 * notes where a detail value went, and returns the formula of a total written below its details,
	 * rounded as its number format says.
	 */
	public String getFormula( SheetData data, StyleEntry style, String sheet, int row, int column )
	{
		Item item = items.remove( data );
		if ( item == null )
		{
			return null;
		}
		if ( item.kind.function == null )
		{
			for ( IContent scope : item.scopes )
			{
				List<Cells> list = cells.computeIfAbsent( scope, k -> new HashMap<String, List<Cells>>( ) )
						.computeIfAbsent( item.kind.column, k -> new ArrayList<Cells>( ) );
				Cells last = list.isEmpty( ) ? null : list.get( list.size( ) - 1 );
				if ( last != null && last.sheet.equals( sheet ) && last.column == column && last.last == row - 1 )
				{
					last.last = row;
				}
				else
				{
					list.add( new Cells( sheet, column, row ) );
				}
			}
			return null;
		}
		if ( data.getDataType( ) != SheetData.NUMBER )
		{
			return null;
		}
		item.value = data.getValue( );
		item.format = style == null ? null : (NumberFormatValue) style.getProperty( StyleConstant.NUMBER_FORMAT_PROP );
		if ( item.footer )
		{
			return getFormula( item, sheet );
		}
		item.cell = new Cells( sheet, column, row );
		pending.add( item );
		return null;
	}

	/**
	 * Sets the formulas of the totals written before their details, once all sheets are written.
	 */
	public void end( )
	{
		for ( Item item : pending )
		{
			String formula = getFormula( item, item.cell.sheet );
			if ( formula != null )
			{
				context.getWriter( ).setFormula( item.cell.sheet, item.cell.first, item.cell.column, formula );
			}
		}
		pending.clear( );
	}

	private String getFormula( Item total, String sheet )
	{
		Map<String, List<Cells>> columns = cells.get( total.scopes.get( 0 ) );
		List<Cells> list = columns == null ? null : columns.get( total.kind.column );
		// Excel takes at most 255 arguments.
		if ( list == null || list.size( ) > 255 )
		{
			return null;
		}
		StringBuilder formula = new StringBuilder( total.kind.function ).append( '(' );
		for ( Cells c : list )
		{
			if ( c != list.get( 0 ) )
			{
				formula.append( ',' );
			}
			formula.append( FormulaUtil.getReference( c.sheet.equals( sheet ) ? null : c.sheet, c.first, c.column,
					c.last, c.column ) );
		}
		formula.append( ')' );
		String rounded = total.format == null || total.format.getRoundingMode( ) == null ? null
				: FormulaUtil.getRoundingFormula( total.value, total.format, formula.toString( ) );
		return rounded == null ? formula.toString( ) : rounded;
	}

	private Kind getKind( DataItemHandle handle )
	{
		if ( kinds.containsKey( handle ) )
		{
			return kinds.get( handle );
		}
		Kind kind = null;
		String name = handle.getResultSetColumn( );
		for ( DesignElementHandle e = handle; name != null && e != null; e = e.getContainer( ) )
		{
			ComputedColumnHandle binding = e instanceof ReportItemHandle
					? ( (ReportItemHandle) e ).findColumnBinding( name )
					: null;
			if ( binding != null )
			{
				if ( e instanceof ListingHandle )
				{
					kind = getKind( handle, (ListingHandle) e, binding );
				}
				break;
			}
		}
		kinds.put( handle, kind );
		return kind;
	}

	private Kind getKind( DataItemHandle handle, ListingHandle listing, ComputedColumnHandle binding )
	{
		Kind kind = new Kind( );
		kind.listing = listing.getID( );
		if ( binding.getAggregateFunction( ) == null )
		{
			// A detail column: the item sits in the detail band of the listing.
			DesignElementHandle e = handle;
			while ( e.getContainer( ).getID( ) != listing.getID( ) )
			{
				e = e.getContainer( );
			}
			kind.column = binding.getName( );
			return e.getContainerSlotHandle( ).getSlotID( ) == ListingHandle.DETAIL_SLOT ? kind : null;
		}
		kind.function = FUNCTIONS.get( binding.getAggregateFunction( ).toUpperCase( ) );
		Iterator<?> arguments = binding.argumentsIterator( );
		String argument = arguments.hasNext( ) ? ( (AggregationArgumentHandle) arguments.next( ) ).getValue( )
				: binding.getExpression( );
		if ( kind.function == null || binding.getFilterExpression( ) != null || argument == null )
		{
			return null;
		}
		// The argument names a binding of the listing, or has the same expression as one.
		Matcher matcher = ROW.matcher( argument );
		if ( matcher.matches( ) )
		{
			kind.column = matcher.group( 1 );
		}
		for ( Iterator<?> it = listing.columnBindingsIterator( ); kind.column == null && it.hasNext( ); )
		{
			ComputedColumnHandle column = (ComputedColumnHandle) it.next( );
			if ( column.getAggregateFunction( ) == null && argument.trim( ).equals(
					column.getExpression( ) == null ? null : column.getExpression( ).trim( ) ) )
			{
				kind.column = column.getName( );
			}
		}
		kind.group = binding.getAggregateOn( );
		return kind.column == null ? null : kind;
	}

	/** A data item of the design: the detail column it shows or totals. */
	private static class Kind
	{
		long listing;

		String column;

		/** The Excel function of a total; null for a detail column. */
		String function;

		/** The group a total is over; null for the whole listing. */
		String group;
	}

	/** An added data: a detail value in its table and group instances, or a total over one. */
	private static class Item
	{
		Kind kind;

		List<IContent> scopes = new ArrayList<IContent>( );

		/** Whether a total sits in a footer of what it totals, below all its details. */
		boolean footer;

		/** Where a waiting total was written. */
		Cells cell;

		/** A total's value and number format, whose rounding its formula keeps. */
		Object value;

		NumberFormatValue format;
	}

	/** Rows first to last of a column of a sheet (zero-based). */
	private static class Cells
	{
		String sheet;

		int column, first, last;

		Cells( String sheet, int column, int row )
		{
			this.sheet = sheet;
			this.column = column;
			first = last = row;
		}
	}
}
