// Stand-in for the spreadsheet library's workbook API.
package com.obvivio.spreadsheet.impl.output;

import java.io.IOException;
import java.io.OutputStream;

import com.obvivio.spreadsheet.impl.output.pivot.PivotCaches;

/** A workbook. */
public interface Workbook
{
	Sheets getSheets( );

	Names getNames( );

	Sheet getActiveSheet( );

	void setActiveSheet( Sheet sheet );

	DocumentProperties getDocumentProperties( );

	PivotCaches getPivotCaches( );

	void save( OutputStream out, FileFormat format ) throws IOException;

	void close( ) throws IOException;
}
