/*
 * Renders examples/report.rptdesign once through XlsxReportRunner.render and checks the result
 * with POI. The checks cover typed values, styles and number formats, merges and sizes, page setup
 * and document properties, links and bookmarks, images, rounding, rich text and aggregation
 * formulas. The static render helper is also used by ChartTest and PivotTableTest. All renders run
 * in one JVM and share the engine that XlsxReportRunner starts on first use. Most checks find a
 * cell through valueOf, which finds a label's text and takes the value to its right, so they
 * depend on the labels in the design, not on fixed coordinates.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.birt.report.engine.api.EngineException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example report rendered through the engine with this emitter, read back with POI.
 */
public class XlsxEmitterTest
{
	/**
	 * The example's workbook and its first sheet, filled once and only read by the tests.
	 */
	private static XSSFWorkbook book;
	private static XSSFSheet sheet;

	/** Renders a design with this emitter and opens the result. */
	static XSSFWorkbook render( String design, Map<String, Object> options ) throws Exception
	{
		// Each render gets its own temporary file, deleted when the JVM exits, so renders never
		// overwrite one another.
		File out = File.createTempFile( "report", ".xlsx" );
		out.deleteOnExit( );
		XlsxReportRunner.render( design, out.getPath( ), options );
		return new XSSFWorkbook( out );
	}

	@BeforeClass
	public static void renderExample( ) throws Exception
	{
		book = render( "examples/report.rptdesign", Collections.<String, Object> emptyMap( ) );
		sheet = book.getSheetAt( 0 );
	}

	/** The cell right of the label with the given text. */
	private static XSSFCell valueOf( String label )
	{
		// Takes the first label with this text.
		return valueOf( label, 1 );
	}

	/**
	 * The first cell that is not blank right of the nth label with the given text, else the one
	 * beside it.
	 */
	private static XSSFCell valueOf( String label, int occurrence )
	{
		// Walks rows and cells in order. Because of short-circuiting, occurrence drops only on a
		// string cell whose text matches, so an occurrence of 4 takes the fourth such label.
		for ( org.apache.poi.ss.usermodel.Row row : sheet )
		{
			for ( org.apache.poi.ss.usermodel.Cell cell : row )
			{
				if ( cell.getCellType( ) == CellType.STRING && label.equals( cell.getStringCellValue( ) )
						&& --occurrence == 0 )
				{
					// Skips missing and blank cells to the right, so a value placed after empty
					// columns is still found; the index that equals getLastCellNum gives null and
					// is skipped.
					for ( int i = cell.getColumnIndex( ) + 1; i <= row.getLastCellNum( ); i++ )
					{
						if ( row.getCell( i ) != null && row.getCell( i ).getCellType( ) != CellType.BLANK )
							return (XSSFCell) row.getCell( i );
					}
					// If all cells to the right are blank, returns the cell just beside the label,
					// which the "Before 1900" check expects to hold an empty string.
					return (XSSFCell) row.getCell( cell.getColumnIndex( ) + 1 );
				}
			}
		}
		// The label is the failure message when it isn't on the sheet.
		throw new AssertionError( label );
	}

	@Test
	public void rendersTheDesignToAWorkbook( )
	{
		assertEquals( "Customers", sheet.getSheetName( ) );
		assertEquals( "Typed values", sheet.getRow( 0 ).getCell( 0 ).getStringCellValue( ) );
	}

	/** A workbook that cannot be saved (a full disk) fails the render. */
	@Test( expected = EngineException.class )
	public void failsTheRenderWhenTheWorkbookCannotBeSaved( ) throws Exception
	{
		// Writing to /dev/full fails with no space left on the device, so saving the workbook
		// fails and the engine must raise it as an EngineException.
		XlsxReportRunner.render( "examples/report.rptdesign", "/dev/full", Collections.<String, Object> emptyMap( ) );
	}

	@Test
	public void writesTypedValues( )
	{
		assertEquals( 1234.5, valueOf( "Fixed" ).getNumericCellValue( ), 0 );
		// NaN becomes a #DIV/0! error cell, and infinity becomes the formula 1/0.
		assertEquals( FormulaError.DIV0.getCode( ), valueOf( "NaN" ).getErrorCellValue( ) );
		assertEquals( "1/0", valueOf( "Infinity" ).getCellFormula( ) );
		assertEquals( 43845.0, valueOf( "Date" ).getNumericCellValue( ), 0 );
		assertEquals( "", valueOf( "Before 1900" ).getStringCellValue( ) );
		assertTrue( valueOf( "Boolean" ).getBooleanCellValue( ) );
		// 32767 is the most text an Excel cell holds, so the long text is cut to that length.
		assertEquals( 32767, valueOf( "Long text" ).getStringCellValue( ).length( ) );
	}

	@Test
	public void writesCellStyles( )
	{
		XSSFCell title = sheet.getRow( 0 ).getCell( 0 );
		XSSFFont font = title.getCellStyle( ).getFont( );
		assertTrue( font.getBold( ) && font.getItalic( ) );
		assertEquals( XSSFFont.U_SINGLE, font.getUnderline( ) );
		// Colors read back as ARGB hex with an opaque FF alpha.
		assertEquals( "FFFF0000", font.getXSSFColor( ).getARGBHex( ) );
		assertEquals( "FFFFFF00", title.getCellStyle( ).getFillForegroundXSSFColor( ).getARGBHex( ) );
		assertEquals( BorderStyle.THICK, title.getCellStyle( ).getBorderTop( ) );
		assertEquals( BorderStyle.DOTTED, title.getCellStyle( ).getBorderBottom( ) );
		assertEquals( HorizontalAlignment.CENTER, title.getCellStyle( ).getAlignment( ) );

		XSSFCellStyle styled = valueOf( "Styled" ).getCellStyle( );
		assertEquals( HorizontalAlignment.RIGHT, styled.getAlignment( ) );
		assertEquals( 2, styled.getIndention( ) );
		assertTrue( styled.getFont( ).getStrikeout( ) );
		assertEquals( "Courier New", styled.getFont( ).getFontName( ) );
		assertEquals( BorderStyle.DOUBLE, styled.getBorderLeft( ) );
		assertEquals( BorderStyle.DASHED, styled.getBorderRight( ) );
		// A reading order of 2 in OOXML means right to left.
		assertEquals( 2, styled.getCoreXf( ).getAlignment( ).getReadingOrder( ) );
		assertFalse( valueOf( "Long text" ).getCellStyle( ).getWrapText( ) );

		// Each pattern has positive, negative and zero sections.
		assertEquals( "###0.00%;-###0.00%;###0.00%", valueOf( "Percent" ).getCellStyle( ).getDataFormatString( ) );
		assertEquals( "0.00E+00;-0.00E+00;0.00E+00", valueOf( "Scientific" ).getCellStyle( ).getDataFormatString( ) );
		assertEquals( "###0.00;-###0.00;###0.00", valueOf( "Fixed" ).getCellStyle( ).getDataFormatString( ) );
		assertEquals( "#,##0.000;-#,##0.000;#,##0.000", valueOf( "Custom" ).getCellStyle( ).getDataFormatString( ) );
		assertTrue( valueOf( "Date" ).getCellStyle( ).getDataFormatString( ).contains( "yy" ) );
	}

	@Test
	public void laysOutSpansWidthsHeightsAndSheetOptions( ) throws Exception
	{
		// The title spans the first four columns of the first row.
		assertEquals( "A1:D1", sheet.getMergedRegion( 0 ).formatAsString( ) );
		assertEquals( 28.8, sheet.getRow( 0 ).getHeightInPoints( ), 0.1 );
		assertEquals( 36, valueOf( "Image" ).getRow( ).getHeightInPoints( ), 0.1 );
		assertTrue( sheet.getColumnWidth( 1 ) < sheet.getColumnWidth( 0 ) / 2 );
		assertTrue( sheet.isDisplayGridlines( ) );
		// A second render with hideGridlines passed as Boolean true.
		XSSFWorkbook plain = render( "examples/report.rptdesign",
				Collections.<String, Object> singletonMap( "excelRenderOption.hideGridlines", true ) );
		assertFalse( plain.getSheetAt( 0 ).isDisplayGridlines( ) );
	}

	@Test
	public void setsUpPagesAndDocumentProperties( )
	{
		assertTrue( sheet.getPrintSetup( ).getLandscape( ) );
		// getMargin returns inches.
		assertEquals( 0.75, sheet.getMargin( org.apache.poi.ss.usermodel.PageMargin.LEFT ), 0.01 );
		// Only the end of the header and footer text is compared.
		assertTrue( sheet.getHeader( ).getCenter( ).endsWith( "Customer report" ) );
		assertTrue( sheet.getFooter( ).getCenter( ).endsWith( "Confidential" ) );
		assertEquals( "Customers", book.getProperties( ).getCoreProperties( ).getTitle( ) );
		assertEquals( "Example Author", book.getProperties( ).getCoreProperties( ).getCreator( ) );
		assertEquals( "Example report of the XLSX emitter",
				book.getProperties( ).getCoreProperties( ).getDescription( ) );
		assertEquals( "Customers by city", book.getProperties( ).getCoreProperties( ).getSubject( ) );
	}

	@Test
	public void linksUrlsAndBookmarks( )
	{
		XSSFHyperlink url = null;
		XSSFHyperlink bookmark = null;
		XSSFHyperlink customer = null;
		// Customer links start with the customers path, other https links are external URLs, and
		// anything else is a bookmark link.
		for ( XSSFHyperlink link : sheet.getHyperlinkList( ) )
		{
			if ( link.getAddress( ).startsWith( "https://example.com/customers/" ) )
				customer = link;
			else if ( link.getAddress( ).startsWith( "https:" ) )
				url = link;
			else
				bookmark = link;
		}
		// an address built from data keeps its spaces as %20
		assertEquals( "https://example.com/customers/Auto%20Associ\u00e9s%20&%20Cie.", customer.getAddress( ) );
		assertEquals( "https://example.com/", url.getAddress( ) );
		assertEquals( "Opens the example site", url.getTooltip( ) );
		// The bookmark is a defined name "top" that refers to A1.
		assertNotNull( book.getName( "top" ) );
		assertEquals( "top", bookmark.getAddress( ) );
		assertEquals( "Goes to the title", bookmark.getTooltip( ) );
		assertTrue( book.getName( "top" ).getRefersToFormula( ).endsWith( "$A$1" ) );
	}

	@Test
	public void placesImagesOverTheirCells( )
	{
		XSSFDrawing drawing = sheet.getDrawingPatriarch( );
		XSSFPicture picture = (XSSFPicture) drawing.getShapes( ).get( 0 );
		// The picture's anchor starts in the Image label's row, at column 1.
		assertEquals( valueOf( "Image" ).getRowIndex( ), picture.getClientAnchor( ).getRow1( ) );
		assertEquals( 1, picture.getClientAnchor( ).getCol1( ) );
	}

	@Test
	public void roundsNumbersByFormulaOrHalfEven( )
	{
		// Rounding up stays a live ROUNDUP formula, while half-even rounding is stored as an
		// already rounded number.
		assertEquals( "ROUNDUP(2.341,2)", valueOf( "Round up" ).getCellFormula( ) );
		assertEquals( 2.34, valueOf( "Half even" ).getNumericCellValue( ), 0 );
	}

	@Test
	public void writesHtmlTextAsOneRichTextCell( )
	{
		XSSFRichTextString text = valueOf( "Rich text" ).getRichStringCellValue( );
		assertTrue( text.getString( ).startsWith( "Bold" ) );
		// Several formatting runs, the first one bold.
		assertTrue( text.numFormattingRuns( ) >= 3 );
		assertTrue( text.getFontOfFormattingRun( 0 ).getBold( ) );
	}

	@Test
	public void writesAggregationTotalsAsLiveFormulas( )
	{
		XSSFFormulaEvaluator evaluator = book.getCreationHelper( ).createFormulaEvaluator( );
		XSSFCell grand = valueOf( "Grand total" );
		// the total keeps its format's rounding around its formula
		assertTrue( grand.getCellFormula( ).startsWith( "ROUNDUP(SUM(" ) );
		assertEquals( 932300, evaluator.evaluate( grand ).getNumberValue( ), 0 );
		// Nantes, the fourth city, has two customers: its total covers just their rows.
		XSSFCell nantes = valueOf( "City total", 4 );
		assertEquals( 139200, evaluator.evaluate( nantes ).getNumberValue( ), 0 );
		// Splitting on ':' and ',' gives 2 parts only for a formula with one range and no other
		// arguments, as in SUM(D9:D10).
		assertEquals( 2, nantes.getCellFormula( ).split( ":|," ).length );
		XSSFCell count = valueOf( "Customers" );
		// COUNTA counts the non-empty cells of the range.
		assertTrue( count.getCellFormula( ).startsWith( "COUNTA(" ) );
		assertEquals( 12, evaluator.evaluate( count ).getNumberValue( ), 0 );
		// The median is written as a number, not as a formula.
		assertEquals( CellType.NUMERIC, valueOf( "Median" ).getCellType( ) );
	}
}
