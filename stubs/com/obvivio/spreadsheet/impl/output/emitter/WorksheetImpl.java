// Stand-in for the spreadsheet library's worksheet, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.Column;
import com.obvivio.spreadsheet.impl.output.PageOrientation;
import com.obvivio.spreadsheet.impl.output.PageSetup;
import com.obvivio.spreadsheet.impl.output.PaperSize;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.Row;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.WorksheetView;
import com.obvivio.spreadsheet.impl.output.emitter.pivot.PivotTablesImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTables;
import com.obvivio.spreadsheet.impl.output.shapes.Shapes;

/** A worksheet over a POI {@link XSSFSheet}; it is also its own page setup, view and shapes. */
public class WorksheetImpl implements Worksheet, PageSetup, WorksheetView, Shapes
{
	/** Excel's paper size codes in the order of {@link PaperSize}. */
	private static final short[] PAPER_SIZES = {1, 3, 5, 6, 7, 8, 9, 11, 12, 13, 14, 20, 27, 28, 34, 37};

	private final WorkbookImpl workbook;

	private final XSSFSheet sheet;

	/** Pictures wait for save, when the column widths and row heights they span are known. */
	private final List<Runnable> pictures = new ArrayList<>( );

	private PivotTables pivotTables;

	WorksheetImpl( WorkbookImpl workbook, XSSFSheet sheet )
	{
		this.workbook = workbook;
		this.sheet = sheet;
	}

	public XSSFSheet getPoiSheet( )
	{
		return sheet;
	}

	public WorkbookImpl getWorkbook( )
	{
		return workbook;
	}

	/** The POI cell, made with its row when missing. */
	XSSFCell cell( int row, int column )
	{
		return (XSSFCell) CellUtil.getCell( CellUtil.getRow( row, sheet ), column );
	}

	private int index( )
	{
		return workbook.getPoiWorkbook( ).getSheetIndex( sheet );
	}

	public String getName( )
	{
		return sheet.getSheetName( );
	}

	public void setName( String name )
	{
		workbook.getPoiWorkbook( ).setSheetName( index( ), name );
	}

	public void setVisible( boolean visible )
	{
		workbook.getPoiWorkbook( ).setSheetHidden( index( ), !visible );
	}

	public Cell getCell( int row, int column )
	{
		return new CellImpl( this, row, column );
	}

	public Cells getCells( int firstRow, int firstColumn, int lastRow, int lastColumn )
	{
		return new CellsImpl( this, firstRow, firstColumn, lastRow, lastColumn );
	}

	public Range getRange( int firstRow, int firstColumn, int lastRow, int lastColumn )
	{
		return new RangeImpl( this, firstRow, firstColumn, lastRow, lastColumn );
	}

	public Column getColumn( int column )
	{
		return width -> sheet.setColumnWidth( column, (int) Math.round( width * 256 ) );
	}

	public Row getRow( int row )
	{
		return height -> CellUtil.getRow( row, sheet ).setHeightInPoints( (float) height );
	}

	public PageSetup getPageSetup( )
	{
		return this;
	}

	public WorksheetView getWorksheetView( )
	{
		return this;
	}

	public Shapes getShapes( )
	{
		return this;
	}

	public PivotTables getPivotTables( )
	{
		if ( pivotTables == null )
		{
			pivotTables = new PivotTablesImpl( this );
		}
		return pivotTables;
	}

	public void setOrientation( PageOrientation orientation )
	{
		sheet.getPrintSetup( ).setLandscape( orientation == PageOrientation.landscape );
	}

	public void setPaperSize( PaperSize size )
	{
		sheet.getPrintSetup( ).setPaperSize( PAPER_SIZES[size.ordinal( )] );
	}

	public void setLeftMargin( double margin )
	{
		sheet.setMargin( PageMargin.LEFT, margin / 72 );
	}

	public void setRightMargin( double margin )
	{
		sheet.setMargin( PageMargin.RIGHT, margin / 72 );
	}

	public void setTopMargin( double margin )
	{
		sheet.setMargin( PageMargin.TOP, margin / 72 );
	}

	public void setBottomMargin( double margin )
	{
		sheet.setMargin( PageMargin.BOTTOM, margin / 72 );
	}

	public void setHeaderMargin( double margin )
	{
		sheet.setMargin( PageMargin.HEADER, margin / 72 );
	}

	public void setFooterMargin( double margin )
	{
		sheet.setMargin( PageMargin.FOOTER, margin / 72 );
	}

	public void setCenterHeader( String text )
	{
		sheet.getHeader( ).setCenter( text );
	}

	public void setCenterFooter( String text )
	{
		sheet.getFooter( ).setCenter( text );
	}

	public void setDisplayGridlines( boolean display )
	{
		sheet.setDisplayGridlines( display );
	}

	public void setRightToLeft( boolean rightToLeft )
	{
		sheet.setRightToLeft( rightToLeft );
	}

	/** PNG and JPEG are kept as they are; other images are turned into PNG, and unreadable ones are left out. */
	public void addPicture( byte[] data, int firstRow, int firstColumn, int lastRow, int lastColumn, double width,
			double height )
	{
		int type = XSSFWorkbook.PICTURE_TYPE_PNG;
		if ( data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 )
		{
			type = XSSFWorkbook.PICTURE_TYPE_JPEG;
		}
		else if ( data.length < 4 || data[0] != (byte) 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G' )
		{
			try
			{
				BufferedImage image = ImageIO.read( new ByteArrayInputStream( data ) );
				if ( image == null )
				{
					return;
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream( );
				ImageIO.write( image, "png", png ); //$NON-NLS-1$
				data = png.toByteArray( );
			}
			catch ( IOException e )
			{
				throw new UncheckedIOException( e );
			}
		}
		int picture = workbook.getPoiWorkbook( ).addPicture( data, type );
		pictures.add( ( ) -> {
			long[] end = end( firstColumn, lastColumn, width, true );
			long[] bottom = end( firstRow, lastRow, height, false );
			XSSFClientAnchor anchor = new XSSFClientAnchor( 0, 0, (int) end[1], (int) bottom[1], firstColumn,
					firstRow, (int) end[0], (int) bottom[0] );
			sheet.createDrawingPatriarch( ).createPicture( anchor, picture );
		} );
	}

	/**
	 * Returns the column (or row) where a picture of the given size in points ends, and the offset
	 * into it in EMU, but no further than the end of the last one.
	 */
	private long[] end( int first, int last, double size, boolean columns )
	{
		long rest = Math.round( size * Units.EMU_PER_POINT );
		for ( int i = first; i <= last; i++ )
		{
			XSSFRow row = columns ? null : sheet.getRow( i );
			long extent = columns ? Math.round( sheet.getColumnWidthInPixels( i ) * Units.EMU_PER_PIXEL )
					: Math.round( ( row == null ? sheet.getDefaultRowHeightInPoints( ) : row.getHeightInPoints( ) )
							* Units.EMU_PER_POINT );
			if ( rest < extent )
			{
				return new long[]{i, rest};
			}
			rest -= extent;
		}
		return new long[]{last + 1, 0};
	}

	/** Places the pictures that wait; called on save. */
	void placePictures( )
	{
		pictures.forEach( Runnable::run );
		pictures.clear( );
	}
}
