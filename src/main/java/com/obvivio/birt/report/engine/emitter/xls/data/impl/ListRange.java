/*
 * Keeps a range as the list of areas given to it, in the order given; a data sheet view passes
 * exactly one area.
 */
package com.obvivio.birt.report.engine.emitter.xls.data.impl;

import com.obvivio.birt.report.engine.emitter.xls.data.Range;

import java.util.Arrays;
import java.util.List;

/**
 * A range made of areas.
 */
public class ListRange implements Range
{
	private final List<Area> areas;

	public ListRange( Area... areas )
	{
		// The list has a fixed size, so adding or removing areas throws; it is backed by the
		// varargs array.
		this.areas = Arrays.asList( areas );
	}

	public List<Area> getAreas( )
	{
		return areas;
	}
}
