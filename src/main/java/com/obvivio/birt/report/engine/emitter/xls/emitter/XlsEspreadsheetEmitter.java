package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;

import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IReportContent;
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
