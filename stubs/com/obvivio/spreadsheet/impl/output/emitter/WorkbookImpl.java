// Stand-in for the spreadsheet library's workbook, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ooxml.POIXMLProperties.CoreProperties;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;

import com.obvivio.spreadsheet.impl.output.DocumentProperties;
import com.obvivio.spreadsheet.impl.output.FileFormat;
import com.obvivio.spreadsheet.impl.output.Name;
import com.obvivio.spreadsheet.impl.output.Names;
import com.obvivio.spreadsheet.impl.output.Sheet;
import com.obvivio.spreadsheet.impl.output.Sheets;
import com.obvivio.spreadsheet.impl.output.Workbook;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.emitter.pivot.PivotCachesImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCaches;

/**
 * A workbook over a POI {@link XSSFWorkbook}; it is also its own sheet list and document
 * properties.
 */
public class WorkbookImpl implements Workbook, Sheets, DocumentProperties
{
	private final XSSFWorkbook workbook = new XSSFWorkbook( );

	private final Map<XSSFSheet, WorksheetImpl> sheets = new IdentityHashMap<>( );

	/**
	 * Cell style indices by a style's content (its xf as XML) and by a change of a style (the
	 * style's index followed by the change's key), so equal styles are shared.
	 */
	private final Map<String, Integer> styles = new HashMap<>( );

	private PivotCaches pivotCaches;

	public WorkbookImpl( )
	{
		styles.put( workbook.getStylesSource( ).getCellXfAt( 0 ).toString( ), 0 );
	}

	public XSSFWorkbook getPoiWorkbook( )
	{
		return workbook;
	}

	/** Gives the cell the style that the change makes of its current one. */
	void restyle( XSSFCell cell, String key, Consumer<XSSFCellStyle> change )
	{
		CTCell ct = cell.getCTCell( );
		int from = ct.isSetS( ) ? (int) ct.getS( ) : 0;
		Integer to = styles.get( from + key );
		if ( to == null )
		{
			StylesTable table = workbook.getStylesSource( );
			XSSFCellStyle style = new XSSFCellStyle( table );
			style.getCoreXf( ).set( table.getCellXfAt( from ) );
			change.accept( style );
			String content = style.getCoreXf( ).toString( );
			to = styles.get( content );
			if ( to == null )
			{
				to = table.putCellXf( style.getCoreXf( ) ) - 1;
				styles.put( content, to );
			}
			styles.put( from + key, to );
		}
		ct.setS( to );
	}

	private WorksheetImpl wrap( XSSFSheet sheet )
	{
		return sheet == null ? null : sheets.computeIfAbsent( sheet, s -> new WorksheetImpl( this, s ) );
	}

	public Sheets getSheets( )
	{
		return this;
	}

	public Names getNames( )
	{
		return new Names( )
		{
			public void add( String name, String refersTo )
			{
				XSSFName defined = workbook.createName( );
				defined.setNameName( name );
				defined.setRefersToFormula( refersTo );
			}

			public Name get( String name )
			{
				XSSFName defined = workbook.getName( name );
				return defined == null ? null : defined::getNameName;
			}
		};
	}

	public Sheet getActiveSheet( )
	{
		return get( workbook.getActiveSheetIndex( ) );
	}

	public void setActiveSheet( Sheet sheet )
	{
		workbook.setActiveSheet( indexOf( sheet ) );
	}

	public DocumentProperties getDocumentProperties( )
	{
		return this;
	}

	public PivotCaches getPivotCaches( )
	{
		if ( pivotCaches == null )
		{
			pivotCaches = new PivotCachesImpl( this );
		}
		return pivotCaches;
	}

	public void save( OutputStream out, FileFormat format ) throws IOException
	{
		sheets.values( ).forEach( WorksheetImpl::placePictures );
		// Formulas carry no computed values: the reader computes them on load.
		workbook.setForceFormulaRecalculation( true );
		workbook.write( out );
	}

	public void close( ) throws IOException
	{
		workbook.close( );
	}

	public Sheet get( int index )
	{
		return index < 0 || index >= workbook.getNumberOfSheets( ) ? null : wrap( workbook.getSheetAt( index ) );
	}

	public Sheet get( String name )
	{
		return wrap( workbook.getSheet( name ) );
	}

	/** Adds a worksheet at the end, named SheetN after the first free N from the sheet count on. */
	public Worksheet addWorksheet( )
	{
		int n = workbook.getNumberOfSheets( ) + 1;
		while ( workbook.getSheet( "Sheet" + n ) != null ) //$NON-NLS-1$
		{
			n++;
		}
		return wrap( workbook.createSheet( "Sheet" + n ) ); //$NON-NLS-1$
	}

	public void move( Sheet sheet, int index )
	{
		workbook.setSheetOrder( sheet.getName( ), index );
	}

	public int indexOf( Sheet sheet )
	{
		return workbook.getSheetIndex( ( (WorksheetImpl) sheet ).getPoiSheet( ) );
	}

	private CoreProperties properties( )
	{
		return workbook.getProperties( ).getCoreProperties( );
	}

	public void setTitle( String title )
	{
		properties( ).setTitle( title );
	}

	public void setCreator( String creator )
	{
		properties( ).setCreator( creator );
	}

	public void setDescription( String description )
	{
		properties( ).setDescription( description );
	}

	public void setSubject( String subject )
	{
		properties( ).setSubjectProperty( subject );
	}
}
