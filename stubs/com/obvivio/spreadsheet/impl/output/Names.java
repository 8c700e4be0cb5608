// Stand-in for the spreadsheet library's defined names API.
package com.obvivio.spreadsheet.impl.output;

/** The defined names of a workbook. */
public interface Names
{
	/**
	 * Adds a workbook-wide name.
	 * 
	 * @param refersTo an A1 reference such as 'Sheet 1'!$A$1:$B$2, without a leading '='
	 */
	void add( String name, String refersTo );

	/** Returns the name, or null when there is none. */
	Name get( String name );
}
