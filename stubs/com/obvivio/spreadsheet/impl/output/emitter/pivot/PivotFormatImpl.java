// Stand-in for the spreadsheet library's pivot format, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.pivot;

import java.util.EnumSet;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.*;

import com.obvivio.spreadsheet.impl.output.Border;
import com.obvivio.spreadsheet.impl.output.BorderStyle;
import com.obvivio.spreadsheet.impl.output.Borders;
import com.obvivio.spreadsheet.impl.output.BordersIndex;
import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.HAlign;
import com.obvivio.spreadsheet.impl.output.Interior;
import com.obvivio.spreadsheet.impl.output.Pattern;
import com.obvivio.spreadsheet.impl.output.PivotFormat;
import com.obvivio.spreadsheet.impl.output.UnderlineStyle;
import com.obvivio.spreadsheet.impl.output.VAlign;
import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.emitter.drawing.ColorImpl;
import com.obvivio.spreadsheet.impl.output.pivot.SelectionFlags;

/**
 * A format of a pivot table: a pivot area and the differential style (dxf) of the workbook's
 * styles that it applies there.
 */
public class PivotFormatImpl implements PivotFormat, Borders
{
	private final PivotTableImpl table;
	private final XSSFWorkbook workbook;
	private final CTDxf dxf = CTDxf.Factory.newInstance( );
	private final CTPivotArea area;

	PivotFormatImpl( PivotTableImpl table, String fieldName, String[] items,
			EnumSet<SelectionFlags> flags )
	{
		this.table = table;
		workbook = table.sheet.getWorkbook( ).getPoiWorkbook( );
		CTFormats formats = or( table.def.getFormats( ), table.def::addNewFormats );
		CTFormat format = formats.addNewFormat( );
		formats.setCount( formats.sizeOfFormatArray( ) );
		format.setDxfId( workbook.getStylesSource( ).putDxf( dxf ) - 1 );
		area = format.addNewPivotArea( );
		area.setOutline( false );
		area.setFieldPosition( 0 );
		if ( !flags.contains( SelectionFlags.data ) )
		{
			area.setDataOnly( false );
		}
		if ( flags.contains( SelectionFlags.label ) )
		{
			area.setLabelOnly( true );
		}
		if ( flags.contains( SelectionFlags.grandRow ) )
		{
			area.setGrandRow( true );
		}
		if ( flags.contains( SelectionFlags.grandColumn ) )
		{
			area.setGrandCol( true );
		}
		for ( SelectionFlags flag : flags )
		{
			if ( flag.ordinal( ) < SelectionFlags.data.ordinal( ) )
			{
				area.setType( STPivotAreaType.Enum.forString( flag.name( ) ) );
			}
		}
		if ( fieldName != null && flags.contains( SelectionFlags.button ) )
		{
			int x = table.indexOf( fieldName );
			area.setField( x );
			area.setAxis( table.axisOf( x ) == 0 ? STAxis.AXIS_ROW : STAxis.AXIS_COL );
			area.setLabelOnly( true );
		}
		else if ( fieldName != null )
		{
			addReference( fieldName, items, flags );
		}
	}

	/** Items are the names of data fields for the Values field. */
	public void addReference( String fieldName, String[] items,
			EnumSet<SelectionFlags> flags )
	{
		CTPivotAreaReferences references = or( area.getReferences( ), area::addNewReferences );
		CTPivotAreaReference reference = references.addNewReference( );
		references.setCount( references.sizeOfReferenceArray( ) );
		reference.setField( table.indexOf( fieldName ) & 0xFFFFFFFFL );
		for ( int i = 0; items != null && i < items.length; i++ )
		{
			for ( int j = 0; j < table.dataFields.size( ); j++ )
			{
				if ( items[i].equals( table.dataFields.get( j ).getName( ) ) )
				{
					reference.addNewX( ).setV( j );
				}
			}
		}
		reference.setCount( reference.sizeOfXArray( ) );
		try ( XmlCursor cursor = reference.newCursor( ) )
		{
			for ( SelectionFlags flag : flags )
			{
				if ( flag.compareTo( SelectionFlags.defaultSubtotal ) >= 0 )
				{
					cursor.setAttributeText( new QName( flag.name( ) ), "1" ); //$NON-NLS-1$
				}
			}
		}
	}

	/** The element, or a new one when it is missing. */
	static <T> T or( T element, Supplier<T> create )
	{
		return element != null ? element : create.get( );
	}

	private static CTColor color( Color color )
	{
		return ( (ColorImpl) color ).getPoiColor( ).getCTColor( );
	}

	private static CTBooleanProperty[] on( boolean on )
	{
		CTBooleanProperty property = CTBooleanProperty.Factory.newInstance( );
		property.setVal( on );
		return new CTBooleanProperty[]{property};
	}

	public Font getFont( )
	{
		final CTFont font = or( dxf.getFont( ), dxf::addNewFont );
		return new Font( ) {

			public void setBold( boolean bold )
			{
				font.setBArray( on( bold ) );
			}

			public void setItalic( boolean italic )
			{
				font.setIArray( on( italic ) );
			}

			public void setStrikeThrough( boolean strikeThrough )
			{
				font.setStrikeArray( on( strikeThrough ) );
			}

			public void setUnderline( UnderlineStyle underline )
			{
				CTUnderlineProperty u = CTUnderlineProperty.Factory.newInstance( );
				u.setVal( STUnderlineValues.Enum.forString( underline.name( ) ) );
				font.setUArray( new CTUnderlineProperty[]{u} );
			}

			public void setSize( float size )
			{
				CTFontSize sz = CTFontSize.Factory.newInstance( );
				sz.setVal( size );
				font.setSzArray( new CTFontSize[]{sz} );
			}

			public void setName( String name )
			{
				CTFontName n = CTFontName.Factory.newInstance( );
				n.setVal( name );
				font.setNameArray( new CTFontName[]{n} );
			}

			public void setColor( Color color )
			{
				font.setColorArray( new CTColor[]{color( color )} );
			}
		};
	}

	public Interior getInterior( )
	{
		CTFill fill = or( dxf.getFill( ), dxf::addNewFill );
		final CTPatternFill pattern = or( fill.getPatternFill( ), fill::addNewPatternFill );
		// a differential fill takes its solid colour from bgColor
		return new Interior( ) {

			public void setColor( Color color )
			{
				pattern.setBgColor( color( color ) );
			}

			public void setPatternColor( Color color )
			{
				pattern.setFgColor( color( color ) );
			}

			public void setPattern( Pattern type )
			{
				pattern.setPatternType( STPatternType.Enum.forString( type.name( ) ) );
			}
		};
	}

	public Borders getBorders( )
	{
		return this;
	}

	public Border get( BordersIndex index )
	{
		CTBorder b = or( dxf.getBorder( ), dxf::addNewBorder );
		final CTBorderPr side = index == BordersIndex.top ? or( b.getTop( ), b::addNewTop )
				: index == BordersIndex.bottom ? or( b.getBottom( ), b::addNewBottom )
				: index == BordersIndex.left ? or( b.getLeft( ), b::addNewLeft )
				: index == BordersIndex.right ? or( b.getRight( ), b::addNewRight )
				: index == BordersIndex.insideHorizontal ? or( b.getHorizontal( ), b::addNewHorizontal )
				: index == BordersIndex.insideVertical ? or( b.getVertical( ), b::addNewVertical )
				: or( b.getDiagonal( ), b::addNewDiagonal );
		if ( index == BordersIndex.diagonalDown )
		{
			b.setDiagonalDown( true );
		}
		return new Border( ) {

			public void setStyle( BorderStyle style )
			{
				side.setStyle( STBorderStyle.Enum.forString( style == BorderStyle.doubleLine
						? "double" : style.name( ) ) ); //$NON-NLS-1$
			}

			public void setColor( Color color )
			{
				side.setColor( color( color ) );
			}
		};
	}

	public void setHorizontalAlignment( HAlign align )
	{
		or( dxf.getAlignment( ), dxf::addNewAlignment ).setHorizontal( STHorizontalAlignment.Enum.forString( align.name( ) ) );
	}

	public void setVerticalAlignment( VAlign align )
	{
		or( dxf.getAlignment( ), dxf::addNewAlignment ).setVertical( STVerticalAlignment.Enum.forString( align.name( ) ) );
	}

	/** Null leaves the number format as it is. */
	public void setNumberFormat( String format )
	{
		if ( format != null )
		{
			CTNumFmt numFmt = or( dxf.getNumFmt( ), dxf::addNewNumFmt );
			numFmt.setNumFmtId( workbook.createDataFormat( ).getFormat( format ) );
			numFmt.setFormatCode( format );
		}
	}
}
