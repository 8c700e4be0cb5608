// Stand-in for the spreadsheet library's file format.
package com.obvivio.spreadsheet.impl.output;

/** Format a workbook is saved in. */
public enum FileFormat { openXMLWorkbook }
