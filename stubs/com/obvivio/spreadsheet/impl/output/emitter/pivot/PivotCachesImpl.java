// Stand-in for the spreadsheet library's pivot caches, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.pivot;

import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.emitter.RangeImpl;
import com.obvivio.spreadsheet.impl.output.emitter.WorkbookImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCache;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCaches;

/**
 * The pivot caches of a workbook. A cache is its source range until a pivot table uses it; POI
 * then writes the cache definition of that table.
 */
public class PivotCachesImpl implements PivotCaches
{
	private int count;

	public PivotCachesImpl( WorkbookImpl workbook )
	{
	}

	public PivotCache create( Range range )
	{
		count++;
		return new PivotCacheImpl( (RangeImpl) range );
	}

	public int getCount( )
	{
		return count;
	}

	/** A source range, header row included. */
	static class PivotCacheImpl implements PivotCache
	{
		final RangeImpl range;

		PivotCacheImpl( RangeImpl range )
		{
			this.range = range;
		}
	}
}
