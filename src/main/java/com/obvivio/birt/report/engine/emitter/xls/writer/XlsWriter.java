package com.obvivio.birt.report.engine.emitter.xls.writer;

import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.formula.ExcelFormulaEngine;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.IExcelWriter;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;

/**
 * The writer of the spreadsheet emitters: it hands each data of the layout to
 * {@link #outputNormalData}, adds the formulas of the formula engine and writes bookmarks as defined
 * names; a subclass writes the cells into its workbook.
 */
public abstract class XlsWriter implements IExcelWriter
{
	protected XlsContext context;

	/** The rows started on the current sheet. */
	protected int rowIndex;

	/** The rows a pivot table placed above the layout rows pushes them down. */
	protected int rowOffsetByPivotTable;

	/** Whether the current layout sheet holds a pivot table. */
	protected boolean hasPivotTable;

	/** Where the next layout sheet goes among the sheets (zero-based). */
	protected int layoutSheetIndex;

	/** Excel's 1900 date zero: dates up to it are written empty. */
	@SuppressWarnings( "deprecation" )
	protected Date dateZero = new Date( new Date( 0, 0, 1 ).getTime( ) - 1 );

	protected ExcelFormulaEngine formulaEngine;

	private List<String> layoutSheets = new ArrayList<String>( );

	private int savedSheet;

	public void setFormulaEngine( ExcelFormulaEngine formulaEngine )
	{
		this.formulaEngine = formulaEngine;
	}

	public void startSheet( double[] coordinates, String pageHeader, String pageFooter, String name )
			throws IOException
	{
		layoutSheets.add( name );
		hasPivotTable = false;
		rowOffsetByPivotTable = 0;
	}

	public void startSheet( String name ) throws IOException
	{
		// A data sheet leaves the state of the layout sheet alone.
	}

	public void outputData( SheetData data, StyleEntry style, int column, int colSpan ) throws IOException
	{
		outputNormalData( data, style, column, colSpan );
		if ( formulaEngine != null )
		{
			String formula = formulaEngine.getFormula( data, getSheetName( getCurrentSheet( ) + 1 ),
					data.getRowIndex( ) - 1, column - 1 );
			if ( formula != null )
			{
				setFormula( data, column, formula );
			}
		}
	}

	public void outputData( String sheet, SheetData data, StyleEntry style, int column, int colSpan )
			throws IOException
	{
		setSheet( sheet );
		outputData( data, style, column, colSpan );
	}

	/**
	 * Sets a formula on a cell of the named sheet (zero-based row and column), then goes back to the
	 * current sheet.
	 */
	public void setFormula( String sheet, int row, int column, String formula )
	{
		saveSheet( );
		setSheet( sheet );
		setFormula( row, column, formula );
		restoreSheet( );
	}

	public String defineName( String cells )
	{
		// Nothing in the layout asks for names of its own.
		return null;
	}

	/**
	 * Defines a name for each bookmark, referring to its cells on its layout sheet.
	 */
	protected void outputDefineNames( HashMap<String, BookmarkDef> bookmarks )
	{
		for ( BookmarkDef bookmark : bookmarks.values( ) )
		{
			int index = layoutSheets.indexOf( bookmark.getSheetName( ) );
			String sheet = index < 0 ? bookmark.getSheetName( ) : getSheetName( index + 1 );
			int row = bookmark.getStartRow( ) - 1;
			int column = bookmark.getStartColumn( ) - 1;
			// Containers end on a column; data bookmarks keep an end column of -1.
			boolean range = bookmark.getEndColumn( ) != -1;
			defineName( bookmark.getValidName( ), FormulaUtil.getReference( sheet, row, column,
					range ? bookmark.getEndRow( ) - 1 : row, range ? bookmark.getEndColumn( ) - 1 : column ) );
		}
	}

	protected void saveSheet( )
	{
		savedSheet = getCurrentSheet( );
	}

	protected void restoreSheet( )
	{
		setSheet( savedSheet );
	}

	/**
	 * Applies the style's text transform (capitalize, uppercase, lowercase) to a text value.
	 */
	protected void setTransformStyle( SheetData data, StyleEntry style )
	{
		String transform = (String) style.getProperty( 26 );
		if ( data.getDataType( ) != 2 || transform == null || data.getValue( ) == null )
		{
			return;
		}
		String text = data.getValue( ).toString( );
		if ( "capitalize".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( ExcelUtil.capitalize( text ) );
		}
		else if ( "uppercase".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( text.toUpperCase( ) );
		}
		else if ( "lowercase".equalsIgnoreCase( transform ) ) //$NON-NLS-1$
		{
			data.setValue( text.toLowerCase( ) );
		}
	}

	protected abstract void outputNormalData( SheetData data, StyleEntry style, int column, int colSpan );

	/** Sets a formula on the cell of a data (one-based column). */
	protected abstract void setFormula( SheetData data, int column, String formula );

	/** Sets a formula on a cell of the current sheet (zero-based row and column). */
	public abstract void setFormula( int row, int column, String formula );

	/** The name of a sheet (one-based index). */
	protected abstract String getSheetName( int index );

	protected abstract void defineName( String name, String cells );

	/** The zero-based index of the current sheet. */
	protected abstract int getCurrentSheet( );

	protected abstract void setSheet( int index );

	protected abstract void setSheet( String sheet );
}
