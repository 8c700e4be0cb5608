package com.obvivio.birt.report.engine.emitter.xls.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.ICellContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IElement;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.ir.ReportItemDesign;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;

/**
 * What the emitter gathers while a crosstab's table is emitted, for the pivot table that
 * replaces it: the rendered styles of the crosstab's cells and data items and its grand total
 * labels. Make one with the crosstab's table content ({@link #getCrosstab(IContent)} tells
 * whether a table is one) and hand it each content emitted inside the table with
 * {@link #addContent(IContent)}.
 */
public class PivotTableHandler
{
	private final ITableContent table;
	private final CrosstabReportItemHandle crosstab;
	private final CrosstabBindings crosstabBindings;
	private final Map<CrosstabCellHandle, IStyle> cellStyleCache = new HashMap<CrosstabCellHandle, IStyle>( );
	private final Map<DataItemHandle, IStyle> dataStyleCache = new HashMap<DataItemHandle, IStyle>( );
	private ILabelContent grandTotalRowLabel, grandTotalColumnLabel;

	public PivotTableHandler( ITableContent table ) throws BirtException
	{
		this.table = table;
		crosstab = getCrosstab( table );
		crosstabBindings = new CrosstabBindings( crosstab );
	}

	/**
	 * @return the crosstab that generated the content, or null when a crosstab didn't
	 */
	public static CrosstabReportItemHandle getCrosstab( IContent content )
			throws BirtException
	{
		Object design = content.getGenerateBy( );
		if ( design instanceof ExtendedItemDesign )
		{
			Object item = ( (ExtendedItemHandle) ( (ExtendedItemDesign) design ).getHandle( ) ).getReportItem( );
			if ( item instanceof CrosstabReportItemHandle )
			{
				return (CrosstabReportItemHandle) item;
			}
		}
		return null;
	}

	/**
	 * Files a content emitted inside the crosstab: its crosstab cell gets the style of the
	 * rendered cell around it, a data item its own style, and a label in a grand total header
	 * becomes that grand total's label. Contents without a crosstab cell design are skipped.
	 */
	public void addContent( IContent content ) throws BirtException
	{
		Object design = content.getGenerateBy( );
		if ( !( design instanceof ReportItemDesign ) )
		{
			return;
		}
		DesignElementHandle handle = ( (ReportItemDesign) design ).getHandle( );
		DesignElementHandle container = handle == null ? null : handle.getContainer( );
		Object item = container instanceof ExtendedItemHandle
				? ( (ExtendedItemHandle) container ).getReportItem( ) : null;
		if ( !( item instanceof CrosstabCellHandle ) )
		{
			return;
		}
		CrosstabCellHandle cell = (CrosstabCellHandle) item;
		IElement parent = content;
		while ( parent != null && !( parent instanceof ICellContent ) )
		{
			parent = parent.getParent( );
		}
		if ( parent != null && !cellStyleCache.containsKey( cell ) )
		{
			cellStyleCache.put( cell, ( (ICellContent) parent ).getComputedStyle( ) );
		}
		if ( handle instanceof DataItemHandle )
		{
			dataStyleCache.put( (DataItemHandle) handle, content.getComputedStyle( ) );
		}
		if ( content instanceof ILabelContent )
		{
			if ( cell == crosstab.getGrandTotal( ICrosstabConstants.ROW_AXIS_TYPE ) )
			{
				grandTotalRowLabel = (ILabelContent) content;
			}
			else if ( cell == crosstab.getGrandTotal( ICrosstabConstants.COLUMN_AXIS_TYPE ) )
			{
				grandTotalColumnLabel = (ILabelContent) content;
			}
		}
	}

	public CrosstabReportItemHandle getCrosstab( )
	{
		return crosstab;
	}

	public ITableContent getTable( )
	{
		return table;
	}

	public CrosstabBindings getCrosstabBindings( )
	{
		return crosstabBindings;
	}

	/**
	 * @return each crosstab cell met to the computed style of its rendered cell
	 */
	public Map<CrosstabCellHandle, IStyle> getCellStyleCache( )
	{
		return cellStyleCache;
	}

	/**
	 * @return each data item met to its computed style
	 */
	public Map<DataItemHandle, IStyle> getDataStyleCache( )
	{
		return dataStyleCache;
	}

	/**
	 * @return the label of the row axis grand total header, or null
	 */
	public ILabelContent getGrandTotalRowLabelContent( )
	{
		return grandTotalRowLabel;
	}

	/**
	 * @return the label of the column axis grand total header, or null
	 */
	public ILabelContent getGrandTotalColumnLabelContent( )
	{
		return grandTotalColumnLabel;
	}
}
