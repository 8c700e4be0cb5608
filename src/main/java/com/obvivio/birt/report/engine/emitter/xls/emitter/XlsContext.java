package com.obvivio.birt.report.engine.emitter.xls.emitter;

import com.obvivio.birt.report.engine.emitter.xls.writer.XlsWriter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;

/**
 * The Excel context of the spreadsheet emitters: BIRT's context plus the writer in use and the
 * pivot table and data sheet render options.
 */
public class XlsContext extends ExcelContext
{
	private XlsWriter writer;

	private boolean autoFitPivotTable;

	private boolean hideDataSheets;

	@Override
	public void initialize( IEmitterServices service ) throws EngineException
	{
		super.initialize( service );
		// The workbook holds pictures; excelRenderOption.ignoreImage still turns them off.
		setIgnoreImage( false );
		if ( service != null )
		{
			autoFitPivotTable = Boolean.TRUE.equals( service.getRenderOption( )
					.getOption( "excelRenderOption.autoFitPivotTable" ) ); //$NON-NLS-1$
			hideDataSheets = Boolean.TRUE.equals( service.getRenderOption( )
					.getOption( "excelRenderOption.hideDataSheets" ) ); //$NON-NLS-1$
		}
	}

	public XlsWriter getWriter( )
	{
		return writer;
	}

	public void setWriter( XlsWriter writer )
	{
		this.writer = writer;
	}

	public boolean isAutoFitPivotTable( )
	{
		return autoFitPivotTable;
	}

	public boolean isHideDataSheets( )
	{
		return hideDataSheets;
	}
}
