// Stand-in for the spreadsheet library's pivot tables, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.pivot;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;

import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.emitter.RangeImpl;
import com.obvivio.spreadsheet.impl.output.emitter.WorksheetImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCache;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTables;

/**
 * The pivot tables of a worksheet.
 */
public class PivotTablesImpl implements PivotTables
{
	private final WorksheetImpl sheet;

	public PivotTablesImpl( WorksheetImpl sheet )
	{
		this.sheet = sheet;
	}

	public PivotTable add( PivotCache cache, Range destination, String name )
	{
		RangeImpl source = ( (PivotCachesImpl.PivotCacheImpl) cache ).range;
		XSSFPivotTable table = sheet.getPoiSheet( ).createPivotTable( new AreaReference( new CellReference( source.getRowIndex( ),
				source.getColumnIndex( ) ), new CellReference( source.getLastRowIndex( ), source.getLastColumnIndex( ) ),
				SpreadsheetVersion.EXCEL2007 ), new CellReference( destination.getRowIndex( ),
				destination.getColumnIndex( ) ), source.getWorksheet( ).getPoiSheet( ) );
		table.getCTPivotTableDefinition( ).setName( name );
		return new PivotTableImpl( table, sheet, source );
	}
}
