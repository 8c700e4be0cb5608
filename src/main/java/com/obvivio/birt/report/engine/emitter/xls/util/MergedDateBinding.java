package com.obvivio.birt.report.engine.emitter.xls.util;

import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;

/**
 * The data sheet column holding the date that all the date levels of a time dimension come
 * from, which a pivot table groups into the levels.
 */
public class MergedDateBinding
{
	private final String name;
	private final DimensionViewHandle dimension;

	public MergedDateBinding( String name, DimensionViewHandle dimension )
	{
		this.name = name;
		this.dimension = dimension;
	}

	/**
	 * @return the column name
	 */
	public String getName( )
	{
		return name;
	}

	public DimensionViewHandle getDimension( )
	{
		return dimension;
	}
}
