// Stand-in for the spreadsheet library's cell, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.ErrorType;
import com.obvivio.spreadsheet.impl.output.emitter.ooxml.RichTextWrapper;

/** One cell; as a block of one cell it also carries the cell's style setters. */
public class CellImpl extends CellsImpl implements Cell
{
	public CellImpl( WorksheetImpl sheet, int row, int column )
	{
		super( sheet, row, column, row, column );
	}

	/** The POI cell, made when missing. */
	public XSSFCell getPoiCell( )
	{
		return sheet.cell( row, column );
	}

	public Cells getCells( )
	{
		return this;
	}

	public void setValue( double value )
	{
		getPoiCell( ).setCellValue( value );
	}

	public void setValue( BigDecimal value )
	{
		getPoiCell( ).setCellValue( value.doubleValue( ) );
	}

	public void setValue( boolean value )
	{
		getPoiCell( ).setCellValue( value );
	}

	/** Writes the date as a serial number of the 1900 date system, in local time. */
	public void setValue( Date value )
	{
		getPoiCell( ).setCellValue( value );
	}

	/** Writes rich text, one run per piece with the piece's font; null leaves the cell as it is. */
	public void setValue( List<RichTextWrapper> runs )
	{
		if ( runs == null )
		{
			return;
		}
		XSSFRichTextString text = new XSSFRichTextString( );
		for ( RichTextWrapper run : runs )
		{
			text.append( run.getText( ), ( (FontImpl) run.getFont( ) ).getPoiFont( ) );
		}
		getPoiCell( ).setCellValue( text );
	}

	public void setFormula( String formula )
	{
		getPoiCell( ).setCellFormula( formula );
	}

	public void setError( ErrorType error )
	{
		// divideByZero is the only error type.
		getPoiCell( ).setCellErrorValue( FormulaError.DIV0 );
	}

	/** The value as it is shown, or null for an empty cell. */
	public Value getFormattedValue( )
	{
		XSSFCell cell = getPoiCell( );
		return cell.getCellType( ) == CellType.BLANK ? null : new Value( new DataFormatter( ).formatCellValue( cell ) );
	}
}
