/*
 * Renders the chart and crosstab example designs once through XlsxEmitterTest.render and checks,
 * with POI, how their charts come out. A column chart's series must read ranges on a data sheet,
 * and its anchor must take its size from the design. A pie chart must be bound to a pivot table on
 * a sheet of its own, and a chart whose filter leaves no rows must keep its title and get a
 * message cell. The two workbooks are static and shared by every test. Only the empty-chart test
 * renders a design of its own, which it writes to a temporary file.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;

/**
 * The chart examples rendered with this emitter, read back with POI.
 */
public class ChartTest
{
	/**
	 * No render options, so every render here uses the emitter's defaults.
	 */
	private static final Map<String, Object> NONE = Collections.<String, Object> emptyMap( );
	/**
	 * Filled once by renderExamples: chart holds the column chart example, cube the crosstab
	 * example with its pie chart.
	 */
	private static XSSFWorkbook chart, cube;

	/**
	 * Runs once before all tests; the first render also starts the BIRT engine, which later
	 * renders in this JVM reuse.
	 */
	@BeforeClass
	public static void renderExamples( ) throws Exception
	{
		chart = XlsxEmitterTest.render( "examples/chart.rptdesign", NONE );
		cube = XlsxEmitterTest.render( "examples/crosstab.rptdesign", NONE );
	}

	/** The one chart drawn on the first sheet. */
	private static XSSFChart chartOf( XSSFWorkbook book )
	{
		// Fails the test unless the first sheet's drawing holds exactly one chart.
		List<XSSFChart> charts = book.getSheetAt( 0 ).getDrawingPatriarch( ).getCharts( );
		assertEquals( 1, charts.size( ) );
		return charts.get( 0 );
	}

	/** The value of the cell at a row and column of the sheet an A1 reference names. */
	private static Object cell( XSSFWorkbook book, String reference, int row, int column )
	{
		// Only the top-left cell of the range is used, and row and column count from it, so a row
		// of -1 reads the header just above a series range.
		CellReference first = new AreaReference( reference, SpreadsheetVersion.EXCEL2007 ).getFirstCell( );
		// DataFormatter returns the cell as displayed text, which is why numbers are compared as
		// strings such as "3623600.63".
		return new org.apache.poi.ss.usermodel.DataFormatter( ).formatCellValue( book.getSheet(
				first.getSheetName( ) ).getRow( first.getRow( ) + row ).getCell( first.getCol( ) + column ) );
	}

	@Test
	public void drawsAColumnChartOverTheDataSheet( )
	{
		// Only the first chart data group and its first series are checked.
		XDDFChartData data = chartOf( chart ).getChartSeries( ).get( 0 );
		assertEquals( BarDirection.COL, ( (XDDFBarChartData) data ).getBarDirection( ) );
		XDDFChartData.Series series = data.getSeries( 0 );
		String categories = series.getCategoryData( ).getDataRangeReference( );
		String values = series.getValuesData( ).getDataRangeReference( );
		// The reference itself is the failure message, so a wrong sheet shows up in the report.
		assertTrue( categories, categories.startsWith( "ChartData" ) );
		// one row per product line, the amounts summed as the chart groups them
		assertEquals( 7, series.getValuesData( ).getPointCount( ) );
		// The cells above the two ranges name the source columns they were taken from.
		assertEquals( "PRODUCTLINE", cell( chart, categories, -1, 0 ) );
		assertEquals( "AMOUNT", cell( chart, values, -1, 0 ) );
		assertEquals( "Classic Cars", cell( chart, categories, 0, 0 ) );
		assertEquals( "3623600.63", cell( chart, values, 0, 0 ) );
		// Index 6 is the last of the 7 points.
		assertEquals( "Vintage Cars", cell( chart, categories, 6, 0 ) );
	}

	@Test
	public void sizesTheChartFromTheDesign( )
	{
		XSSFSheet sheet = chart.getSheetAt( 0 );
		// A one-cell anchor gives a start cell and a fixed extent, so the chart's size does not
		// depend on column widths.
		CTOneCellAnchor anchor = sheet.getDrawingPatriarch( ).getCTDrawing( ).getOneCellAnchorArray( 0 );
		// 5in by 3in in EMU; its row is kept as high as the chart
		assertEquals( 5 * 914400, anchor.getExt( ).getCx( ) );
		// 914400 EMU make an inch, so the height of 3 inches is 2743200.
		assertEquals( 3 * 914400, anchor.getExt( ).getCy( ) );
		assertEquals( 1, anchor.getFrom( ).getRow( ) );
		// 216 points is 3 inches at 72 points an inch, the chart's own height.
		assertEquals( 216, sheet.getRow( 1 ).getHeightInPoints( ), 0 );
	}

	@Test
	public void drawsAPivotChartOnAPivotTableSheetOfItsOwn( )
	{
		XSSFChart pie = chartOf( cube );
		assertTrue( pie.getChartSeries( ).get( 0 ) instanceof XDDFPieChartData );
		// The substrings take the sheet between ']' and '!' and the table name after '!', so the
		// name is expected to read like [...]Sheet!Table.
		String source = pie.getCTChartSpace( ).getPivotSource( ).getName( );
		String sheet = source.substring( source.indexOf( ']' ) + 1, source.indexOf( '!' ) );
		XSSFPivotTable table = cube.getSheet( sheet ).getPivotTables( ).get( 0 );
		assertEquals( source.substring( source.indexOf( '!' ) + 1 ), table.getCTPivotTableDefinition( ).getName( ) );
		// The table's first row field is an index into the cache fields; that cache field must be
		// the product line column.
		assertEquals( "PRODUCTLINE", table.getPivotCacheDefinition( ).getCTPivotCacheDefinition( )
				.getCacheFields( ).getCacheFieldArray( table.getCTPivotTableDefinition( )
						.getRowFields( ).getFieldArray( 0 ).getX( ) ).getName( ) );
		// the series read the pivot table's row labels and sums
		XDDFChartData.Series series = pie.getChartSeries( ).get( 0 ).getSeries( 0 );
		// Both ranges must point into the pivot table's sheet, not into the data sheet.
		assertTrue( series.getValuesData( ).getDataRangeReference( ).startsWith( sheet + "!" ) );
		assertTrue( series.getCategoryData( ).getDataRangeReference( ).startsWith( sheet + "!" ) );
	}

	@Test
	public void writesTheMessageAndAnEmptyChartWithoutRows( ) throws Exception
	{
		String design = new String( Files.readAllBytes( Paths.get( "examples/crosstab.rptdesign" ) ),
				StandardCharsets.UTF_8 );
		// The assertion below makes sure this text occurs; otherwise the replace would leave the
		// design unfiltered and the test would check the wrong thing.
		String chartItem = "name=\"QuantityChart\" id=\"60\">";
		assertTrue( design.contains( chartItem ) );
		File file = File.createTempFile( "norows", ".rptdesign" );
		file.deleteOnExit( );
		// a filter on the chart that no product line passes
		Files.write( file.toPath( ), design.replace( chartItem, chartItem + "<property name=\"cubeFilter\">"
				+ "<filter-condition-element id=\"99\"><expression name=\"expr\">data[\"PRODUCTLINE\"]</expression>"
				+ "<property name=\"operator\">eq</property><simple-property-list name=\"value1\"><value>\"none\""
				+ "</value></simple-property-list></filter-condition-element></property>" )
				.getBytes( StandardCharsets.UTF_8 ) );
		// Rendered in this JVM through the shared engine.
		XSSFWorkbook book = XlsxEmitterTest.render( file.getPath( ), NONE );
		XSSFChart empty = chartOf( book );
		assertEquals( "Quantities by product line", empty.getTitleText( ).getString( ) );
		// The title remains even though the chart has no series.
		assertTrue( empty.getChartSeries( ).isEmpty( ) );
		// the pivot table sheet holds the message where the chart is
		CTMarker from = book.getSheetAt( 0 ).getDrawingPatriarch( ).getCTDrawing( )
				.getTwoCellAnchorArray( 0 ).getFrom( );
		// The message cell is looked up at the row and column where the chart's two-cell anchor
		// starts on the first sheet.
		for ( org.apache.poi.ss.usermodel.Sheet sheet : book )
		{
			if ( sheet.getSheetName( ).startsWith( "ChartPivot" ) )
			{
				assertEquals( "No data for pivot table.", sheet.getRow( from.getRow( ) )
						.getCell( from.getCol( ) ).getStringCellValue( ) );
				return;
			}
		}
		// Reached only when no sheet name starts with ChartPivot.
		throw new AssertionError( "no pivot table sheet" );
	}
}
