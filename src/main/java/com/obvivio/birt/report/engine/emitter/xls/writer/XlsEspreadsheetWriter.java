package com.obvivio.birt.report.engine.emitter.xls.writer;

/**
 * The spreadsheet writer family: an {@link XlsWriter} that writes its workbook through the
 * spreadsheet library.
 */
public abstract class XlsEspreadsheetWriter extends XlsWriter
{
}
