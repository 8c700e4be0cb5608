/*
 * Renders the crosstab example once and reads the first pivot table of its first sheet through its
 * CT beans. The tests check that the pivot cache reads a data sheet holding the cube's rows, and
 * that the row, column and data fields and the grand totals follow the design. They also check
 * that the layout below the table moves down, that merged date levels become date groups, and that
 * the detail cell's style becomes the data area's format. Two tests rewrite the design's XML text
 * and render variants. One drops the column grand total. The other filters out every row and runs
 * XlsxReportRunner.main in a separate JVM.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.report.engine.emitter.xls.i18n.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.*;

/**
 * The example's crosstab rendered with this emitter becomes a pivot table over a data sheet.
 */
public class PivotTableTest
{
	private static final String DESIGN = "examples/crosstab.rptdesign";
	/**
	 * The workbook and the first pivot table's definition and cache, read by every test after
	 * renderExample fills them.
	 */
	private static XSSFWorkbook book;
	private static XSSFSheet sheet;
	private static CTPivotTableDefinition pivot;
	private static CTPivotCacheDefinition cache;

	@BeforeClass
	public static void renderExample( ) throws Exception
	{
		book = XlsxEmitterTest.render( DESIGN, Collections.<String, Object> emptyMap( ) );
		sheet = book.getSheetAt( 0 );
		// Both beans come from the first pivot table of sheet 0; every test assumes it exists.
		pivot = sheet.getPivotTables( ).get( 0 ).getCTPivotTableDefinition( );
		cache = sheet.getPivotTables( ).get( 0 ).getPivotCacheDefinition( ).getCTPivotCacheDefinition( );
	}

	/** The name of a pivot field: its own, else its cache field's. */
	private static String name( int x )
	{
		// The cache field at the same index x gives the default name, so pivot field x and cache
		// field x are taken to be one field.
		CTPivotField field = pivot.getPivotFields( ).getPivotFieldArray( x );
		return field.isSetName( ) ? field.getName( ) : cache.getCacheFields( ).getCacheFieldArray( x ).getName( );
	}

	private static List<String> names( CTField[] fields )
	{
		List<String> names = new ArrayList<String>( );
		// Keeps the order of the fields, so the list's text compares directly with "[year,
		// quarter]".
		for ( CTField field : fields )
		{
			names.add( name( field.getX( ) ) );
		}
		return names;
	}

	/** Writes a design's text to a file of its own. */
	private static String write( String design ) throws Exception
	{
		// Holds a rewritten design; it is deleted when the JVM exits.
		File file = File.createTempFile( "crosstab", ".rptdesign" );
		file.deleteOnExit( );
		Files.write( file.toPath( ), design.getBytes( StandardCharsets.UTF_8 ) );
		return file.getPath( );
	}

	@Test
	public void crosstabBecomesPivotTableOverItsDataSheet( ) throws Exception
	{
		// The source ref must cover the whole data sheet, from header row 0 to the last row and
		// from column 0 to the last column; getLastCellNum is one past the last index, hence the
		// -1.
		CTWorksheetSource source = cache.getCacheSource( ).getWorksheetSource( );
		XSSFSheet data = book.getSheet( source.getSheet( ) );
		Row header = data.getRow( 0 );
		assertEquals( new CellRangeAddress( 0, data.getLastRowNum( ), 0, header.getLastCellNum( ) - 1 ),
				CellRangeAddress.valueOf( source.getRef( ) ) );
		// the data sheet holds the cube's rows: their quantities add up to the crosstab's total
		int quantity = header.getLastCellNum( ) - 1;
		// QUANTITY is the data sheet's last column.
		assertEquals( "QUANTITY", header.getCell( quantity ).getStringCellValue( ) );
		double sum = 0;
		// Starts at 1 to skip the header; every data row needs a numeric quantity cell.
		for ( int r = 1; r <= data.getLastRowNum( ); r++ )
		{
			sum += data.getRow( r ).getCell( quantity ).getNumericCellValue( );
		}
		// Compared exactly, with a delta of 0.
		assertEquals( 105516, sum, 0 );

		// placed on the crosstab's area, which starts the sheet
		CellRangeAddress location = CellRangeAddress.valueOf( pivot.getLocation( ).getRef( ) );
		// The sum is 0 only when the first row and column are both 0, so the table starts at A1.
		assertEquals( 0, location.getFirstRow( ) + location.getFirstColumn( ) );
		// Field names are resolved through name, so a pivot field's own caption wins over its
		// cache field's name.
		assertEquals( "[year, quarter]", names( pivot.getRowFields( ).getFieldArray( ) ).toString( ) );
		assertEquals( "[PRODUCTLINE]", names( pivot.getColFields( ).getFieldArray( ) ).toString( ) );
		// A single data field, whose fld indexes the cache fields and whose subtotal must be SUM.
		CTDataField measure = pivot.getDataFields( ).getDataFieldArray( 0 );
		assertEquals( 1, pivot.getDataFields( ).sizeOfDataFieldArray( ) );
		assertEquals( "QUANTITY", cache.getCacheFields( ).getCacheFieldArray( (int) measure.getFld( ) ).getName( ) );
		assertEquals( STDataConsolidateFunction.SUM, measure.getSubtotal( ) );
		assertTrue( pivot.getRowGrandTotals( ) && pivot.getColGrandTotals( ) );
		// without the column axis' grand total: a grand total row at the bottom and no total column
		String design = new String( Files.readAllBytes( Paths.get( DESIGN ) ), StandardCharsets.UTF_8 );
		// The +8 is the length of the text searched for, so start falls just past that element's
		// opening tag. The variant cuts everything from there up to its views property, which by
		// the test's comment removes the column axis' grand total.
		int start = design.indexOf( "id=\"40\">" ) + 8;
		CTPivotTableDefinition rowsOnly = XlsxEmitterTest.render( write( design.substring( 0, start )
				+ design.substring( design.indexOf( "<property name=\"views\">", start ) ) ),
				Collections.<String, Object> emptyMap( ) ).getSheetAt( 0 ).getPivotTables( ).get( 0 )
				.getCTPivotTableDefinition( );
		// Only the column grand total goes; the row grand total stays.
		assertTrue( rowsOnly.getRowGrandTotals( ) && !rowsOnly.getColGrandTotals( ) );
		assertEquals( "All years", pivot.getGrandTotalCaption( ) );
		// refreshOnLoad makes Excel rebuild the cache when the file is opened.
		assertTrue( cache.getRefreshOnLoad( ) );
	}

	@Test
	public void layoutBelowThePivotTableMovesDownByItsExtraRows( )
	{
		// The pivot table's last row, from its location ref.
		int last = CellRangeAddress.valueOf( pivot.getLocation( ).getRef( ) ).getLastRow( );
		// The design's next text must land in the first row after the pivot table's area.
		assertEquals( "Quantities summed over all orders",
				sheet.getRow( last + 1 ).getCell( 0 ).getStringCellValue( ) );
		// the crosstab's own cells are left to the pivot table
		for ( int r = 0; r <= last; r++ )
		{
			// Missing rows are skipped, and missing cells read as blank through
			// CREATE_NULL_AS_BLANK, so every cell of the area must be empty.
			for ( int c = 0; sheet.getRow( r ) != null && c < sheet.getRow( r ).getLastCellNum( ); c++ )
			{
				assertEquals( CellType.BLANK, sheet.getRow( r ).getCell( c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK ).getCellType( ) );
			}
		}
	}

	@Test
	public void mergedDateLevelsBecomeADateGroupField( )
	{
		// Cache field 2 is the order date, grouped by quarters.
		CTCacheField date = cache.getCacheFields( ).getCacheFieldArray( 2 );
		assertEquals( "OrderDate", date.getName( ) );
		assertEquals( STGroupBy.QUARTERS, date.getFieldGroup( ).getRangePr( ).getGroupBy( ) );
		// The first row field (year) is a group whose base is field 2, so year and quarter both
		// group the same date column.
		CTCacheField year = cache.getCacheFields( ).getCacheFieldArray( pivot.getRowFields( ).getFieldArray( 0 ).getX( ) );
		assertEquals( STGroupBy.YEARS, year.getFieldGroup( ).getRangePr( ).getGroupBy( ) );
		assertEquals( 2, year.getFieldGroup( ).getBase( ) );
		XSSFSheet data = book.getSheet( cache.getCacheSource( ).getWorksheetSource( ).getSheet( ) );
		// Row 1, column 2 is the first data row's date, which must carry a date format.
		assertTrue( org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted( data.getRow( 1 ).getCell( 2 ) ) );
	}

	@Test
	public void detailCellStyleBecomesTheDataAreaFormat( )
	{
		CTDxf dxf = null;
		// Looks for the format of the plain data area: a normal area that isn't labels only, has
		// no references and isn't a grand row or column. If several match, the last one wins.
		for ( CTFormat format : pivot.getFormats( ).getFormatArray( ) )
		{
			CTPivotArea area = format.getPivotArea( );
			if ( area.getType( ) == STPivotAreaType.NORMAL && !area.getLabelOnly( ) && !area.isSetReferences( )
					&& !area.getGrandRow( ) && !area.getGrandCol( ) )
			{
				// dxfId indexes the workbook's differential formats.
				dxf = book.getStylesSource( ).getDxfAt( (int) format.getDxfId( ) );
			}
		}
		// integer data: the data item's pattern; solid thin and dashed thick borders; centered
		assertEquals( "#,##0", dxf.getNumFmt( ).getFormatCode( ) );
		assertEquals( STBorderStyle.THIN, dxf.getBorder( ).getTop( ).getStyle( ) );
		assertEquals( STBorderStyle.MEDIUM_DASHED, dxf.getBorder( ).getBottom( ).getStyle( ) );
		assertEquals( STHorizontalAlignment.CENTER, dxf.getAlignment( ).getHorizontal( ) );
	}

	@Test
	public void crosstabOverNoRowsGivesTheMessageCell( ) throws Exception
	{
		// Adds a data set filter of QUANTITYORDERED less than 0 before the data source property,
		// so no row passes.
		String design = new String( Files.readAllBytes( Paths.get( DESIGN ) ), StandardCharsets.UTF_8 ).replace(
				"<property name=\"dataSource\">Sample</property>",
				"<list-property name=\"filter\"><structure><property name=\"operator\">lt</property>"
						+ "<expression name=\"expr\">row[\"QUANTITYORDERED\"]</expression><simple-property-list"
						+ " name=\"value1\"><value>0</value></simple-property-list></structure></list-property>"
						+ "<property name=\"dataSource\">Sample</property>" );
		// and a second chart sharing the crosstab, which has no pivot table: a pivot table sheet of its own
		String chart = design.substring( design.indexOf( "<extended-item extensionName=\"Chart\"" ),
				design.indexOf( "</body>" ) );
		// Appends a copy of the chart with id 70 and name SharedChart that binds to the Quantities
		// crosstab through dataBindingRef instead of reading the Sales cube.
		design = design.replace( "</body>", chart.replace( "id=\"60\"", "id=\"70\"" ).replace( "QuantityChart",
				"SharedChart" ).replace( "<property name=\"cube\">Sales</property>",
						"<property name=\"dataBindingRef\">Quantities</property>" ) + "</body>" );
		File out = File.createTempFile( "crosstab", ".xlsx" );
		out.deleteOnExit( );
		// the start class in a JVM of its own: BIRT asserts that a cube has rows
		assertEquals( 0, new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp",
				System.getProperty( "java.class.path" ), XlsxReportRunner.class.getName( ), write( design ),
				out.getPath( ), "excelRenderOption.hideDataSheets=true" ).inheritIO( ).start( ).waitFor( ) );
		// The file was written by the child JVM, whose exit status had to be 0; main turns the
		// text true of hideDataSheets into Boolean.TRUE.
		XSSFWorkbook empty = new XSSFWorkbook( out );
		XSSFSheet layout = empty.getSheetAt( 0 );
		// With no rows, no pivot table is built; a merged cell on the layout sheet holds the
		// message instead.
		assertTrue( layout.getPivotTables( ).isEmpty( ) );
		CellRangeAddress merged = layout.getMergedRegion( 0 );
		assertTrue( merged.getNumberOfCells( ) > 1 );
		assertEquals( CellType.STRING, layout.getRow( merged.getFirstRow( ) ).getCell( merged.getFirstColumn( ) ).getCellType( ) );
		assertEquals( Messages.getString( Messages.EMPTY_PIVOT_TABLE ),
				layout.getRow( merged.getFirstRow( ) ).getCell( merged.getFirstColumn( ) ).getStringCellValue( ) );
		// Both the original chart and the shared one stay on the layout sheet.
		assertEquals( 2, layout.getDrawingPatriarch( ).getCharts( ).size( ) );
		assertTrue( empty.getNumberOfSheets( ) > 1 );
		// Every sheet after the first is hidden by hideDataSheets.
		for ( int s = 1; s < empty.getNumberOfSheets( ); s++ )
		{
			assertTrue( empty.isSheetHidden( s ) );
		}
		// The shared workbook was rendered without that option, so its sheet 1 stays visible.
		assertFalse( book.isSheetHidden( 1 ) );
	}
}
