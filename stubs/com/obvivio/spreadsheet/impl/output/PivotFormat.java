// Stand-in for the spreadsheet library's pivot format API.
package com.obvivio.spreadsheet.impl.output;

import java.util.EnumSet;

import com.obvivio.spreadsheet.impl.output.pivot.SelectionFlags;

/**
 * The formatting of an area of a pivot table.
 */
public interface PivotFormat extends Format<PivotFormat>
{
	/** Narrows the area to a field (null for none) and its named items (null for all). */
	void addReference( String fieldName, String[] items, EnumSet<SelectionFlags> flags );
}
