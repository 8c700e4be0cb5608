// Stand-in for the spreadsheet library's pivot field, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.pivot;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.*;

import com.obvivio.spreadsheet.impl.output.pivot.ConsolidationFunction;
import com.obvivio.spreadsheet.impl.output.pivot.LayoutFormType;
import com.obvivio.spreadsheet.impl.output.pivot.PivotField;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFieldOrientation;
import com.obvivio.spreadsheet.impl.output.pivot.SortOrder;
import com.obvivio.spreadsheet.impl.output.pivot.SubtotalLocationType;
import com.obvivio.spreadsheet.impl.output.pivot.SubtotalType;

/**
 * A field of a pivot table: source field x of the cache (-2 the Values field), or the data field
 * at an index of the table's data fields.
 */
public class PivotFieldImpl implements PivotField
{
	private final PivotTableImpl table;
	private final int index;
	private final boolean data;
	private final ArrayList<SubtotalType> subtotals = new ArrayList<SubtotalType>( );
	private boolean named;

	PivotFieldImpl( PivotTableImpl table, int index, boolean data )
	{
		this.table = table;
		this.index = index;
		this.data = data;
	}

	private CTPivotField pivotField( )
	{
		return table.pivotField( index );
	}

	private CTDataField dataField( )
	{
		return table.def.getDataFields( ).getDataFieldArray( index );
	}

	/** The item types (and subtotal attribute prefixes) of the subtotal types. */
	static final String[] TYPES = {"default", "sum", "count", "countA", "avg", "min", "max", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"stdDev", "stdDevP", "var", "varP"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The subtotals set on, in order. */
	public ArrayList<SubtotalType> getSubtotals( )
	{
		return subtotals;
	}

	public String getName( )
	{
		return data ? dataField( ).getName( ) : index == -2 ? "Values" : table.name( index ); //$NON-NLS-1$
	}

	public void setName( String name )
	{
		if ( data )
		{
			dataField( ).setName( name );
			named = true;
		}
		else if ( index >= 0 )
		{
			table.rename( index, name );
		}
	}

	public void setCaption( String caption )
	{
		if ( isValues( ) )
		{
			table.def.setDataCaption( caption );
		}
		else
		{
			setName( caption );
		}
	}

	public boolean isValues( )
	{
		return !data && index == -2;
	}

	/** Also names a data field not named yet after the function, as "Average of X". */
	public void setFunction( ConsolidationFunction function )
	{
		dataField( ).setSubtotal( STDataConsolidateFunction.Enum.forString( function.name( ) ) );
		if ( !named )
		{
			dataField( ).setName( Character.toUpperCase( function.name( ).charAt( 0 ) )
					+ function.name( ).substring( 1 ) + " of " //$NON-NLS-1$
					+ table.name( (int) dataField( ).getFld( ) ) );
		}
	}

	public void setOrientation( PivotFieldOrientation orientation )
	{
		table.orient( index, orientation );
	}

	public void setPosition( int position )
	{
		table.move( index, position );
	}

	public void setShowAllItems( boolean showAllItems )
	{
		pivotField( ).setShowAll( showAllItems );
	}

	public void setLayoutForm( LayoutFormType form )
	{
		pivotField( ).setOutline( form != LayoutFormType.tabular );
		pivotField( ).setCompact( form == LayoutFormType.compact );
	}

	public void setLayoutCompactRow( boolean compact )
	{
		pivotField( ).setCompact( compact );
	}

	public void setLayoutSubtotalLocation( SubtotalLocationType location )
	{
		if ( location == SubtotalLocationType.off )
		{
			for ( SubtotalType subtotal : new ArrayList<SubtotalType>( subtotals ) )
			{
				setSubtotal( subtotal, false );
			}
			pivotField( ).setDefaultSubtotal( false );
		}
		else
		{
			pivotField( ).setSubtotalTop( location == SubtotalLocationType.atTop );
		}
	}

	public void setSubtotal( SubtotalType type, boolean on )
	{
		subtotals.remove( type );
		if ( on )
		{
			subtotals.add( type );
		}
		try ( XmlCursor cursor = pivotField( ).newCursor( ) )
		{
			cursor.setAttributeText( new QName( TYPES[type.ordinal( )] + "Subtotal" ), on ? "1" : "0" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public void autoSort( SortOrder order, String fieldName )
	{
		pivotField( ).setSortType( STFieldSortType.Enum.forString( order.name( ) ) );
	}
}
