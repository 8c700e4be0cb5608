// Stand-in for the chart plug-in's Excel output: how BIRT's chart item hands a generator to the emitter.
package com.obvivio.birt.chart.reportitem.excel;

import org.eclipse.birt.chart.reportitem.ChartReportItemFactoryBase;
import org.eclipse.birt.chart.reportitem.ChartReportItemPresentationBase;
import org.eclipse.birt.chart.reportitem.IChartReportItemFactory;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.extension.IReportItemPresentation;
import org.eclipse.birt.report.engine.extension.IReportItemPresentationInfo;
import org.eclipse.core.runtime.IAdapterFactory;

/**
 * XlsxChartAdapterFactory: adapts a chart's ExtendedItemHandle to a chart factory whose
 * presentation gives xlsx output a {@link XlsxChartGenerator} and other formats the usual image.
 */
public class XlsxChartAdapterFactory implements IAdapterFactory
{
	public <T> T getAdapter( Object adaptable, Class<T> adapterType )
	{
		return adapterType.cast( new Factory( ) );
	}

	public Class<?>[] getAdapterList( )
	{
		return new Class<?>[]{IChartReportItemFactory.class};
	}

	/**
	 * The chart item factory with the presentation below.
	 */
	public static class Factory extends ChartReportItemFactoryBase
	{
		public IReportItemPresentation createReportItemPresentation( IReportItemPresentationInfo info )
		{
			return new Presentation( );
		}
	}

	/**
	 * The chart presentation: for xlsx, a generator holding the chart model, output as is.
	 */
	public static class Presentation extends ChartReportItemPresentationBase
	{
		private boolean isXlsx( )
		{
			return "xlsx".equalsIgnoreCase( outputFormat ); //$NON-NLS-1$
		}

		public int getOutputType( )
		{
			return isXlsx( ) ? OUTPUT_AS_UNKNOWN : super.getOutputType( );
		}

		public Object onRowSets( IBaseResultSet[] results ) throws BirtException
		{
			if ( !isXlsx( ) )
			{
				return super.onRowSets( results );
			}
			return cm == null ? null : new XlsxChartGenerator( cm );
		}
	}
}
