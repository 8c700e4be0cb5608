package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelChartUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;

import java.util.logging.Level;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.ExcelEmitter;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;

/**
 * The base of the spreadsheet emitters: BIRT's Excel emitter on an {@link XlsContext}, handing
 * each data it adds to the formula engine.
 */
public class XlsEspreadsheetEmitter extends ExcelEmitter
{
	protected XlsLayoutEngine xlsLayoutEngine;

	protected ExcelFormulaEngine formulaEngine;

	/** What is gathered for the pivot table of the crosstab being emitted, or null. */
	protected PivotTableHandler pivotTableHandler;

	/**
	 * A crosstab's table starts a pivot table handler; the data and labels inside it are handed to
	 * the handler.
	 */
	private void addToPivotTable( IContent content )
	{
		try
		{
			if ( pivotTableHandler != null )
			{
				pivotTableHandler.addContent( content );
			}
			else if ( content instanceof ITableContent && PivotTableHandler.getCrosstab( content ) != null )
			{
				pivotTableHandler = new PivotTableHandler( (ITableContent) content );
			}
		}
		catch ( BirtException e )
		{
			logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
		}
	}

	@Override
	public void startTable( ITableContent table )
	{
		addToPivotTable( table );
		super.startTable( table );
	}

	@Override
	public void endTable( ITableContent table )
	{
		if ( pivotTableHandler != null && pivotTableHandler.getTable( ) == table )
		{
			xlsLayoutEngine.endPivotTable( pivotTableHandler );
			pivotTableHandler = null;
		}
		super.endTable( table );
	}

	@Override
	public void startData( IDataContent data )
	{
		addToPivotTable( data );
		super.startData( data );
	}

	@Override
	public void startLabel( ILabelContent label )
	{
		addToPivotTable( label );
		super.startLabel( label );
	}

	/** A chart whose value is a live chart generator reserves its area; other foreign as BIRT's. */
	@Override
	public void startForeign( IForeignContent foreign ) throws BirtException
	{
		if ( ExcelChartUtil.isLiveChartSupported( foreign.getRawValue( ) ) )
		{
			xlsLayoutEngine.addChart( foreign );
		}
		else
		{
			super.startForeign( foreign );
		}
	}

	@Override
	protected ExcelContext createContext( )
	{
		return new XlsContext( );
	}

	@Override
	protected Data addDataContent( IDataContent data )
	{
		Data excelData = super.addDataContent( data );
		if ( formulaEngine != null && excelData != null )
		{
			formulaEngine.addData( excelData, data );
		}
		return excelData;
	}

	@Override
	public void end( IReportContent report )
	{
		engine.end( report );
		// Totals written above their details get their formulas once every sheet is written.
		if ( formulaEngine != null )
		{
			formulaEngine.end( );
		}
		engine.endWriter( );
	}
}
