/*
 * Checks an xlsx writer by writing one row of cells to a temporary workbook and reading it back
 * with POI. The tests cover border style mapping, number format sections, special numbers, blank
 * cells, rounding formulas and paper sizes. The write helper drives the writer in a fixed order:
 * startSheet, startRow, outputData for each cell, endSheet, then start and end. After that, the
 * file is reopened. The style helpers build StyleEntry objects from property and value pairs.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.eclipse.birt.report.engine.emitter.excel.SheetData.NUMBER;
import static org.eclipse.birt.report.engine.emitter.excel.SheetData.STRING;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.BACKGROUND_COLOR_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.BORDER_DIAGONAL_STYLE_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.BORDER_DIAGONAL_WIDTH_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.BORDER_TOP_STYLE_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.BORDER_TOP_WIDTH_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.DATA_TYPE_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.FONT_SIZE_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.FONT_WEIGHT_PROP;
import static org.eclipse.birt.report.engine.emitter.excel.StyleConstant.NUMBER_FORMAT_PROP;

import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;
import com.obvivio.spreadsheet.impl.output.PaperSize;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.birt.report.engine.emitter.excel.BlankData;
import org.eclipse.birt.report.engine.emitter.excel.Data;
import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.StyleBuilder;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.emitter.excel.layout.ExcelContext;
import org.junit.Test;

/**
 * The rules the writer rests on: border mapping, number format sections, special numbers,
 * blank cells, rounding formulas and the paper size table.
 */
public class XlsxWriterTest
{
	/** Writes one row of datas (value, data type, style) with the writer and reads it back. */
	private static XSSFRow write( Object[][] cells ) throws Exception
	{
		// The temporary file is removed when the JVM exits, so repeated runs leave no workbooks
		// behind.
		File file = File.createTempFile( "writer", ".xlsx" );
		file.deleteOnExit( );
		XlsContext context = new XlsContext( );
		// The writer's output stream is held in the context's "out" field, which is set through
		// reflection so that the bytes go to the temporary file.
		Field out = ExcelContext.class.getDeclaredField( "out" );
		out.setAccessible( true );
		out.set( context, new FileOutputStream( file ) );
		XlsxWriter writer = new XlsxWriter( context );
		writer.startSheet( new double[0], null, null, "Rules" );
		writer.startRow( 0 );
		for ( int i = 0; i < cells.length; i++ )
		{
			// Each table row gives the value, the data type and the style; the row index 1 is the
			// same for every cell.
			Data data = new Data( );
			data.setValue( cells[i][0] );
			data.setDataType( (Integer) cells[i][1] );
			data.setRowIndex( 1 );
			// A null value is wrapped in BlankData to exercise blank-cell output. Cell i is
			// written at column i + 1 but read back at index i, so the column argument counts from
			// one.
			writer.outputData( cells[i][0] == null ? new BlankData( data ) : data, (StyleEntry) cells[i][2],
					i + 1, 0 );
		}
		// a portrait US letter page
		writer.endSheet( new double[0], "Portrait", 612000, 792000, 0, 0, 0, 0 );
		// The test calls start after endSheet, passing an empty style map and an empty HashMap.
		// end then finishes the file so that POI can open it.
		writer.start( null, Collections.<StyleEntry, Integer> emptyMap( ), new HashMap<>( ) );
		writer.end( );
		return new XSSFWorkbook( file ).getSheetAt( 0 ).getRow( 0 );
	}

	/**
	 * Sets font size 10 first, then reads the arguments as alternating key and value pairs, so
	 * style(A, x, B, y) sets A to x and B to y. An odd count fails on the last key.
	 */
	private static StyleEntry style( Object... properties )
	{
		StyleEntry entry = StyleBuilder.createEmptyStyleEntry( );
		entry.setProperty( FONT_SIZE_PROP, 10f );
		for ( int i = 0; i < properties.length; i += 2 )
		{
			entry.setProperty( (Integer) properties[i], properties[i + 1] );
		}
		return entry;
	}

	/**
	 * A null width is allowed; the border test expects Continuous with no width to become MEDIUM.
	 */
	private static StyleEntry topBorder( String style, Integer width )
	{
		return style( BORDER_TOP_STYLE_PROP, style, BORDER_TOP_WIDTH_PROP, width );
	}

	private static StyleEntry numberFormat( String pattern )
	{
		return style( DATA_TYPE_PROP, NUMBER, NUMBER_FORMAT_PROP, NumberFormatValue.getInstance( pattern ) );
	}

	@Test
	public void mapsBorderStylesAndWidths( ) throws Exception
	{
		XSSFRow row = write( new Object[][]{{"a", STRING, topBorder( "Continuous", 1 )},
				{"b", STRING, topBorder( "Continuous", 2 )}, {"c", STRING, topBorder( "Continuous", 3 )},
				{"d", STRING, topBorder( "Continuous", null )}, {"e", STRING, topBorder( "Dot", 3 )},
				{"f", STRING, topBorder( "Dash", 1 )}, {"g", STRING, topBorder( "Double", 1 )},
				{"h", STRING, topBorder( "Groove", 1 )},
				{"i", STRING, style( BORDER_DIAGONAL_STYLE_PROP, "Continuous", BORDER_DIAGONAL_WIDTH_PROP, 1 )}} );
		// Continuous widths 1, 2 and 3 map to thin, medium and thick, and a missing width maps to
		// medium. Dot with width 3 is still dotted, so a named style is not overridden by its
		// width. Groove maps to medium.
		BorderStyle[] expected = {BorderStyle.THIN, BorderStyle.MEDIUM, BorderStyle.THICK, BorderStyle.MEDIUM,
				BorderStyle.DOTTED, BorderStyle.DASHED, BorderStyle.DOUBLE, BorderStyle.MEDIUM};
		for ( int i = 0; i < expected.length; i++ )
		{
			assertEquals( expected[i], row.getCell( i ).getCellStyle( ).getBorderTop( ) );
		}
		// A cell with only a diagonal border has no top border, but its border id above zero shows
		// that a non-default border record was written.
		XSSFCellStyle diagonal = row.getCell( 8 ).getCellStyle( );
		assertEquals( BorderStyle.NONE, diagonal.getBorderTop( ) );
		assertEquals( true, diagonal.getCoreXf( ).getBorderId( ) > 0 );
	}

	@Test
	public void writesNumberFormatSections( ) throws Exception
	{
		// The pattern "null" is a literal string here, not a Java null.
		XSSFRow row = write( new Object[][]{{1.0, NUMBER, numberFormat( "#,##0" )},
				{1.0, NUMBER, numberFormat( "0.0;(0.0)" )}, {1.0, NUMBER, numberFormat( "0\\x" )},
				{1.0, NUMBER, numberFormat( "null" )}} );
		// A one-section pattern is expanded to positive, negative and zero sections, with the
		// negative section prefixed by a minus sign. A pattern that already has two sections is
		// kept as written.
		assertEquals( "#,##0;-#,##0;#,##0", row.getCell( 0 ).getCellStyle( ).getDataFormatString( ) );
		assertEquals( "0.0;(0.0)", row.getCell( 1 ).getCellStyle( ).getDataFormatString( ) );
		// The Java literal is the text 0\\x, which is the single backslash of the pattern 0\x
		// doubled in each of the three sections.
		assertEquals( "0\\\\x;-0\\\\x;0\\\\x", row.getCell( 2 ).getCellStyle( ).getDataFormatString( ) );
		assertEquals( "General", row.getCell( 3 ).getCellStyle( ).getDataFormatString( ) );
	}

	@Test
	public void writesSpecialNumbersAndFallsBackToText( ) throws Exception
	{
		// NaN becomes a #DIV/0! error and negative infinity the formula 1/0. 1E+400 is beyond the
		// double range and is stored as text, as is "12abc". A Long 5 is stored as the number 5.0.
		XSSFRow row = write( new Object[][]{{Double.NaN, NUMBER, null}, {Double.NEGATIVE_INFINITY, NUMBER, null},
				{new BigDecimal( "1E+400" ), NUMBER, null}, {"12abc", NUMBER, null}, {5L, NUMBER, null}} );
		assertEquals( FormulaError.DIV0.getCode( ), row.getCell( 0 ).getErrorCellValue( ) );
		assertEquals( "1/0", row.getCell( 1 ).getCellFormula( ) );
		assertEquals( "1E+400", row.getCell( 2 ).getStringCellValue( ) );
		assertEquals( "12abc", row.getCell( 3 ).getStringCellValue( ) );
		assertEquals( 5.0, row.getCell( 4 ).getNumericCellValue( ), 0 );
	}

	@Test
	public void stylesBlankCellsWithBordersAndFillOnly( ) throws Exception
	{
		// The number format and data type are set here so the test can show that a blank cell
		// drops them.
		StyleEntry style = style( BORDER_TOP_STYLE_PROP, "Dot", BORDER_TOP_WIDTH_PROP, 1, BACKGROUND_COLOR_PROP,
				Color.GREEN, FONT_WEIGHT_PROP, true, NUMBER_FORMAT_PROP, NumberFormatValue.getInstance( "0.0" ),
				DATA_TYPE_PROP, NUMBER );
		XSSFRow row = write( new Object[][]{{null, NUMBER, style}} );
		XSSFCellStyle blank = row.getCell( 0 ).getCellStyle( );
		// Only the dotted top border and the fill survive on the blank cell. Color.GREEN gives
		// ARGB FF00FF00, while bold and the 0.0 format are dropped, leaving General.
		assertEquals( BorderStyle.DOTTED, blank.getBorderTop( ) );
		assertEquals( "FF00FF00", blank.getFillForegroundXSSFColor( ).getARGBHex( ) );
		assertEquals( false, blank.getFont( ).getBold( ) );
		assertEquals( "General", blank.getDataFormatString( ) );
	}

	@Test
	public void roundsByFormulaPerRoundingMode( )
	{
		// The pattern 0.00 gives 2 decimals, so HALF_UP yields ROUND(2.345,2) and DOWN yields
		// ROUNDDOWN with the sign kept. HALF_EVEN is reported as unsupported, and a non-numeric
		// value gives null.
		NumberFormatValue format = NumberFormatValue.getInstance( "0.00{RoundingMode=HALF_UP}" );
		assertEquals( "ROUND(2.345,2)", FormulaUtil.getRoundingFormula( 2.345, format ) );
		assertEquals( "ROUNDDOWN(-2.349,2)", FormulaUtil.getRoundingFormula( -2.349,
				NumberFormatValue.getInstance( "0.00{RoundingMode=DOWN}" ) ) );
		assertEquals( false, FormulaUtil.isSupported( RoundingMode.HALF_EVEN ) );
		assertNull( FormulaUtil.getRoundingFormula( "text", format ) );
	}

	@Test
	public void looksUpPaperSizesInPoints( ) throws Exception
	{
		// The page passed by the write helper, 612000 by 792000, is 612 by 792 points, which the
		// sheet records as letter.
		assertEquals( PrintSetup.LETTER_PAPERSIZE, write( new Object[][]{{"a", STRING, null}} ).getSheet( )
				.getPrintSetup( ).getPaperSize( ) );
		assertEquals( PaperSize.letter, XlsxUtil.getPaperSize( 792, 612 ) );
		// 1008 by 612 points is 14 by 8.5 inches at 72 points per inch; the longer side comes
		// first in each call here.
		assertEquals( PaperSize.legal, XlsxUtil.getPaperSize( 1008, 612 ) );
		// 540 by 279 points is 7.5 by 3.875 inches.
		assertEquals( PaperSize.envelopeMonarch, XlsxUtil.getPaperSize( 540, 279 ) );
		// an A3 page as the writer passes it: 297 x 420 mm cut to whole points
		assertEquals( PaperSize.a3, XlsxUtil.getPaperSize( 1190, 841 ) );
		// A size that matches no entry, such as 100 by 100, falls back to A4.
		assertEquals( PaperSize.a4, XlsxUtil.getPaperSize( 100, 100 ) );
	}
}
