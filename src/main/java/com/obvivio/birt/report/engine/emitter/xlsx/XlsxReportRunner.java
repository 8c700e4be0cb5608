package com.obvivio.birt.report.engine.emitter.xlsx;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IConfigurationElement;
import org.eclipse.birt.core.framework.IExtension;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.core.runtime.IAdapterFactory;

/**
 * The start: renders a report design to an .xlsx file with this emitter.
 * Arguments: the design, the output file, and optional render options as name=value.
 */
public class XlsxReportRunner
{
	/** The id under which plugin.xml registers XlsxEmitter. */
	public static final String EMITTER_ID = "com.obvivio.birt.report.engine.emitter.xlsx"; //$NON-NLS-1$

	private static IReportEngine engine;

	public static void main( String[] args ) throws Exception
	{
		if ( args.length < 2 )
		{
			System.err.println( "Usage: XlsxReportRunner <design.rptdesign> <output.xlsx> [name=value ...]" ); //$NON-NLS-1$
			System.exit( 2 );
		}
		Map<String, Object> options = new HashMap<String, Object>( );
		for ( int i = 2; i < args.length; i++ )
		{
			String[] pair = args[i].split( "=", 2 ); //$NON-NLS-1$
			String value = pair.length > 1 ? pair[1] : "true"; //$NON-NLS-1$
			options.put( pair[0], "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) //$NON-NLS-1$ //$NON-NLS-2$
					? (Object) Boolean.valueOf( value ) : value );
		}
		render( args[0], args[1], options );
		engine.destroy( );
		Platform.shutdown( );
	}

	/**
	 * Runs and renders a design to an .xlsx file with this emitter's id, starting the engine on
	 * first use.
	 */
	public static synchronized void render( String design, String output, Map<String, Object> options )
			throws BirtException
	{
		if ( engine == null )
		{
			EngineConfig config = new EngineConfig( );
			Platform.startup( config );
			registerAdapters( );
			IReportEngineFactory factory = (IReportEngineFactory) Platform
					.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
			engine = factory.createReportEngine( config );
		}
		IRunAndRenderTask task = engine.createRunAndRenderTask( engine.openReportDesign( design ) );
		RenderOption renderOption = new RenderOption( );
		renderOption.setOutputFormat( "xlsx" ); //$NON-NLS-1$
		renderOption.setEmitterID( EMITTER_ID );
		renderOption.setOutputFileName( output );
		for ( Map.Entry<String, Object> option : options.entrySet( ) )
		{
			renderOption.setOption( option.getKey( ), option.getValue( ) );
		}
		task.setRenderOption( renderOption );
		try
		{
			task.run( );
			for ( Object error : task.getErrors( ) )
			{
				System.err.println( error );
			}
		}
		finally
		{
			task.close( );
		}
	}

	/**
	 * Registers the org.eclipse.core.runtime.adapters extensions found on the class path with the
	 * platform's adapter manager, as an OSGi host would; the POJO platform does not.
	 */
	private static void registerAdapters( ) throws BirtException
	{
		for ( IExtension extension : Platform.getExtensionRegistry( )
				.getExtensions( "org.eclipse.core.runtime.adapters" ) ) //$NON-NLS-1$
		{
			for ( IConfigurationElement factory : extension.getConfigurationElements( ) )
			{
				try
				{
					Platform.getAdapterManager( ).registerAdapters(
							(IAdapterFactory) factory.createExecutableExtension( "class" ), //$NON-NLS-1$
							Class.forName( factory.getAttribute( "adaptableType" ) ) ); //$NON-NLS-1$
				}
				catch ( ClassNotFoundException e )
				{
					throw new IllegalStateException( e );
				}
			}
		}
	}
}
