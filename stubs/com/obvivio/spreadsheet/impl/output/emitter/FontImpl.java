// Stand-in for the spreadsheet library's font, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;

import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.UnderlineStyle;
import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.emitter.drawing.ColorImpl;

/**
 * A font: either a POI font of its own (for rich-text runs) or the fonts of a block of cells, where
 * each change gives every cell a style with a changed copy of its font.
 */
public class FontImpl implements Font
{
	private final XSSFFont font;

	private final CellsImpl cells;

	public FontImpl( XSSFFont font )
	{
		this.font = font;
		this.cells = null;
	}

	FontImpl( CellsImpl cells )
	{
		this.font = null;
		this.cells = cells;
	}

	/** The font of its own; null for the font of cells. */
	public XSSFFont getPoiFont( )
	{
		return font;
	}

	public void setBold( boolean bold )
	{
		change( "b" + bold, f -> f.setBold( bold ) ); //$NON-NLS-1$
	}

	public void setItalic( boolean italic )
	{
		change( "i" + italic, f -> f.setItalic( italic ) ); //$NON-NLS-1$
	}

	public void setStrikeThrough( boolean strikeThrough )
	{
		change( "s" + strikeThrough, f -> f.setStrikeout( strikeThrough ) ); //$NON-NLS-1$
	}

	public void setUnderline( UnderlineStyle underline )
	{
		change( "u" + underline, f -> f.setUnderline( FontUnderline.SINGLE ) ); //$NON-NLS-1$
	}

	public void setSize( float size )
	{
		// xlsx has no font of size 0: a size that is not positive leaves the size as it is.
		if ( size > 0 )
		{
			change( "z" + size, f -> f.setFontHeight( size ) ); //$NON-NLS-1$
		}
	}

	public void setName( String name )
	{
		// A scheme font would be replaced by the theme's font, so the scheme is dropped.
		change( "n" + name, f -> { //$NON-NLS-1$
			f.setFontName( name );
			f.getCTFont( ).setSchemeArray( null );
		} );
	}

	public void setColor( Color color )
	{
		XSSFColor rgb = ( (ColorImpl) color ).getPoiColor( );
		change( "c" + rgb.getARGBHex( ), f -> { //$NON-NLS-1$
			f.setColor( (XSSFColor) null );
			f.setColor( rgb );
		} );
	}

	private void change( String key, Consumer<XSSFFont> change )
	{
		if ( cells == null )
		{
			change.accept( font );
			return;
		}
		StylesTable table = cells.getWorksheet( ).getWorkbook( ).getPoiWorkbook( ).getStylesSource( );
		cells.style( "f" + key, s -> { //$NON-NLS-1$
			XSSFFont copy = new XSSFFont( (CTFont) s.getFont( ).getCTFont( ).copy( ) );
			change.accept( copy );
			copy.registerTo( table, false );
			s.setFont( copy );
		} );
	}
}
