// Stand-in for the spreadsheet library's cells, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import java.util.function.Consumer;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.ReadingOrder;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder.BorderSide;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;

import com.obvivio.spreadsheet.impl.output.Border;
import com.obvivio.spreadsheet.impl.output.BorderStyle;
import com.obvivio.spreadsheet.impl.output.Borders;
import com.obvivio.spreadsheet.impl.output.BordersIndex;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.HAlign;
import com.obvivio.spreadsheet.impl.output.Hyperlink;
import com.obvivio.spreadsheet.impl.output.Interior;
import com.obvivio.spreadsheet.impl.output.Name;
import com.obvivio.spreadsheet.impl.output.Pattern;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.TextDirection;
import com.obvivio.spreadsheet.impl.output.VAlign;
import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.emitter.drawing.ColorImpl;

/**
 * A block of cells. Every style setter gives each cell of the block a style derived from its own
 * one (see {@link WorkbookImpl#restyle}), creating rows and cells as needed.
 */
public class CellsImpl extends RangeImpl implements Cells
{
	/** POI's border sides in the order of {@link BordersIndex}. */
	public static final BorderSide[] SIDES = {BorderSide.TOP, BorderSide.BOTTOM, BorderSide.LEFT, BorderSide.RIGHT,
			BorderSide.DIAGONAL, BorderSide.HORIZONTAL, BorderSide.VERTICAL};

	/** POI's border styles in the order of {@link BorderStyle}. */
	public static final org.apache.poi.ss.usermodel.BorderStyle[] STYLES = {
			org.apache.poi.ss.usermodel.BorderStyle.THIN, org.apache.poi.ss.usermodel.BorderStyle.MEDIUM,
			org.apache.poi.ss.usermodel.BorderStyle.THICK, org.apache.poi.ss.usermodel.BorderStyle.DASHED,
			org.apache.poi.ss.usermodel.BorderStyle.MEDIUM_DASHED, org.apache.poi.ss.usermodel.BorderStyle.DOTTED,
			org.apache.poi.ss.usermodel.BorderStyle.MEDIUM_DASH_DOT, org.apache.poi.ss.usermodel.BorderStyle.DOUBLE};

	public CellsImpl( WorksheetImpl sheet, int row, int column, int lastRow, int lastColumn )
	{
		super( sheet, row, column, lastRow, lastColumn );
	}

	/** Changes the style of every cell; equal keys must stand for equal changes. */
	void style( String key, Consumer<XSSFCellStyle> change )
	{
		for ( int r = row; r <= lastRow; r++ )
		{
			for ( int c = column; c <= lastColumn; c++ )
			{
				sheet.getWorkbook( ).restyle( sheet.cell( r, c ), key, change );
			}
		}
	}

	public Range getRange( )
	{
		return this;
	}

	public Font getFont( )
	{
		return new FontImpl( this );
	}

	public Interior getInterior( )
	{
		return new Interior( )
		{
			public void setColor( Color color )
			{
				XSSFColor rgb = ( (ColorImpl) color ).getPoiColor( );
				style( "ic" + rgb.getARGBHex( ), s -> { //$NON-NLS-1$
					s.setFillForegroundColor( rgb );
					s.setFillPattern( FillPatternType.SOLID_FOREGROUND );
				} );
			}

			public void setPatternColor( Color color )
			{
				XSSFColor rgb = ( (ColorImpl) color ).getPoiColor( );
				style( "ip" + rgb.getARGBHex( ), s -> s.setFillBackgroundColor( rgb ) ); //$NON-NLS-1$
			}

			public void setPattern( Pattern pattern )
			{
				// Every pattern here gives a solid fill, and the pattern argument goes only into
				// the style key; the library's setPattern applies the pattern it is given.
				style( "is" + pattern, s -> s.setFillPattern( FillPatternType.SOLID_FOREGROUND ) ); //$NON-NLS-1$
			}
		};
	}

	public Borders getBorders( )
	{
		return index -> new Border( )
		{
			public void setStyle( BorderStyle style )
			{
				border( index, "s" + style, b -> b.setBorderStyle( SIDES[index.ordinal( )], //$NON-NLS-1$
						style == null ? org.apache.poi.ss.usermodel.BorderStyle.NONE : STYLES[style.ordinal( )] ) );
			}

			public void setColor( Color color )
			{
				XSSFColor rgb = ( (ColorImpl) color ).getPoiColor( );
				border( index, "c" + rgb.getARGBHex( ), b -> b.setBorderColor( SIDES[index.ordinal( )], rgb ) ); //$NON-NLS-1$
			}
		};
	}

	private void border( BordersIndex index, String key, Consumer<XSSFCellBorder> change )
	{
		StylesTable table = sheet.getWorkbook( ).getPoiWorkbook( ).getStylesSource( );
		style( "b" + index.ordinal( ) + key, s -> { //$NON-NLS-1$
			CTXf xf = s.getCoreXf( );
			XSSFCellBorder border = new XSSFCellBorder(
					(CTBorder) table.getBorderAt( (int) xf.getBorderId( ) ).getCTBorder( ).copy( ) );
			change.accept( border );
			if ( index == BordersIndex.diagonalDown )
			{
				border.getCTBorder( ).setDiagonalDown( true );
			}
			xf.setBorderId( table.putBorder( border ) );
			xf.setApplyBorder( true );
		} );
	}

	public void setHorizontalAlignment( HAlign align )
	{
		style( "h" + align, s -> s.setAlignment( HorizontalAlignment.valueOf( align.name( ).toUpperCase( ) ) ) ); //$NON-NLS-1$
	}

	public void setVerticalAlignment( VAlign align )
	{
		style( "v" + align, s -> s.setVerticalAlignment( VerticalAlignment.valueOf( align.name( ).toUpperCase( ) ) ) ); //$NON-NLS-1$
	}

	public void setNumberFormat( String format )
	{
		// No format is the General format.
		XSSFWorkbook workbook = sheet.getWorkbook( ).getPoiWorkbook( );
		short id = format == null ? 0 : workbook.createDataFormat( ).getFormat( format );
		style( "n" + id, s -> s.setDataFormat( id ) ); //$NON-NLS-1$
	}

	public void setTextDirection( TextDirection direction )
	{
		style( "d" + direction, s -> s.setReadingOrder( direction == TextDirection.leftToRight //$NON-NLS-1$
				? ReadingOrder.LEFT_TO_RIGHT : ReadingOrder.RIGHT_TO_LEFT ) );
	}

	public void setWrapText( boolean wrap )
	{
		style( "w" + wrap, s -> s.setWrapText( wrap ) ); //$NON-NLS-1$
	}

	public void setIndentLevel( int level )
	{
		style( "l" + level, s -> s.setIndention( (short) level ) ); //$NON-NLS-1$
	}

	public void setValue( String value )
	{
		sheet.cell( row, column ).setCellValue( value );
	}

	public Hyperlink addHyperlink( )
	{
		return new Hyperlink( )
		{
			private XSSFHyperlink link;

			private String tip;

			/** A space, which POI refuses in an address, is written as a browser sends it. */
			public void setAddress( String address )
			{
				add( HyperlinkType.URL ).setAddress( address.replace( " ", "%20" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}

			/** Links to the cells the name refers to. */
			public void setAddress( Name name )
			{
				add( HyperlinkType.DOCUMENT ).setAddress( name.getName( ) );
			}

			public void setScreenTip( String screenTip )
			{
				tip = screenTip;
				if ( link != null && tip != null )
				{
					link.setTooltip( tip );
				}
			}

			// POI fixes a link's kind when it is made, so the link is made once its address is known.
			private XSSFHyperlink add( HyperlinkType type )
			{
				link = sheet.getWorkbook( ).getPoiWorkbook( ).getCreationHelper( ).createHyperlink( type );
				link.setCellReference( getAddress( ).formatAsString( ) );
				sheet.getPoiSheet( ).addHyperlink( link );
				setScreenTip( tip );
				return link;
			}
		};
	}
}
