// Stand-in for the spreadsheet library's pivot field API.
package com.obvivio.spreadsheet.impl.output.pivot;

/**
 * A field of a pivot table: a source column, a data field, or the Values field that holds the
 * data fields.
 */
public interface PivotField
{
	String getName( );

	void setName( String name );

	void setCaption( String caption );

	boolean isValues( );

	void setFunction( ConsolidationFunction function );

	void setOrientation( PivotFieldOrientation orientation );

	/** Moves the field to a zero-based position among the fields of its area. */
	void setPosition( int position );

	void setShowAllItems( boolean showAllItems );

	void setLayoutForm( LayoutFormType form );

	void setLayoutCompactRow( boolean compact );

	void setLayoutSubtotalLocation( SubtotalLocationType location );

	void setSubtotal( SubtotalType type, boolean on );

	/** Sorts the items by the named field (the field itself sorts by its labels). */
	void autoSort( SortOrder order, String fieldName );
}
