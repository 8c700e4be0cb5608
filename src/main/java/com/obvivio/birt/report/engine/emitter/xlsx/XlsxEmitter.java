/*
 * Spreadsheet emitter for the xlsx format that reuses the XLS spreadsheet emitter but builds an
 * XlsxLayoutEngine and an XlsxContentEmitterVisitor. It exposes addLabelContent and
 * flushLabelContentList so the visitor can hand rich-text labels to the layout engine.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsEspreadsheetEmitter;
import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;

import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelLayoutEngine;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

public class XlsxEmitter extends XlsEspreadsheetEmitter
{
	private XlsxLayoutEngine xlsxLayoutEngine;
	
	@Override
	public String getOutputFormat()
	{
		return "xlsx"; //$NON-NLS-1$
	}
	
	@Override
	protected ExcelLayoutEngine createLayoutEngine(ExcelContext context, ContentEmitterVisitor contentVisitor) {
		xlsLayoutEngine = new XlsxLayoutEngine((XlsContext) context, contentVisitor);
		// The two label methods use this typed copy, so start must run before them.
		xlsxLayoutEngine = (XlsxLayoutEngine) xlsLayoutEngine;
		return xlsLayoutEngine;
	}

	public void start( IReportContent report )
	{
		context.setReport( report );

		IStyle style = report.getRoot().getComputedStyle();

		// The visitor gets this emitter so it can call back into the label methods.
		engine = createLayoutEngine(context,  new XlsxContentEmitterVisitor(this));
		engine.initalize(style);

		formulaEngine = new ExcelFormulaEngine((XlsContext) context);
		formulaEngine.start(report);
	}

	public void flushLabelContentList( )
{
	  xlsxLayoutEngine.flushLabelContentList();
}
	
	public void addLabelContent( ILabelContent label )
	{
	  // Queued labels stay pending until the next flush.
	  xlsxLayoutEngine.labelContentList.add( label);
	}
}
