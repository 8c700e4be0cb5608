// Stand-in for the spreadsheet library's pivot formats API.
package com.obvivio.spreadsheet.impl.output.pivot;

import java.util.EnumSet;

import com.obvivio.spreadsheet.impl.output.PivotFormat;

/**
 * The formats of a pivot table; later ones win over earlier ones.
 */
public interface PivotFormats
{
	/**
	 * A format of the area the flags select, narrowed to a field (null for none) and its named
	 * items (null for all).
	 */
	PivotFormat addFormat( String fieldName, String[] items, EnumSet<SelectionFlags> flags );
}
