package com.obvivio.birt.report.engine.emitter.xls.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The emitter's messages, read from messages.properties beside this class.
 */
public class Messages
{
	/** The text shown in place of a pivot table without data. */
	public static final String EMPTY_PIVOT_TABLE = "EmptyPivotTable"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( "com.obvivio.birt.report.engine.emitter.xls.i18n.messages" ); //$NON-NLS-1$

	public static String getString( String key )
	{
		try
		{
			return RESOURCE_BUNDLE.getString( key );
		}
		catch ( MissingResourceException e )
		{
			return '!' + key + '!';
		}
	}
}
