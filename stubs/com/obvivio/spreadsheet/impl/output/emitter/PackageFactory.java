// Stand-in for the spreadsheet library's workbook factory, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import com.obvivio.spreadsheet.impl.output.Workbook;

/** Makes workbooks. */
public class PackageFactory
{
	public static Workbook createWorkbook( )
	{
		return new WorkbookImpl( );
	}
}
