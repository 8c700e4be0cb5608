// Stand-in for the spreadsheet library's pivot table API.
package com.obvivio.spreadsheet.impl.output.pivot;

import java.util.Date;

import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Range;

/**
 * A pivot table. Fields are named after their cache fields (the source column headers).
 */
public interface PivotTable
{
	/** The source field of the name that is on no area, or null. */
	PivotField getHiddenField( String name );

	PivotField addRowField( String name );

	PivotField addColumnField( String name );

	/** A data field over the source field of the name, a sum by default. */
	PivotField addDataField( String name );

	/**
	 * Groups the dates of a field placed on an area, the field taking the finest period and a new
	 * field each coarser one, placed before it. Null bounds follow the data; by is the number of
	 * days of a day group.
	 */
	void addDateGroupField( String name, Date start, Date end, int by, boolean seconds,
			boolean minutes, boolean hours, boolean days, boolean months, boolean quarters,
			boolean years );

	PivotFields getRowFields( );

	PivotFields getColumnFields( );

	PivotFields getDataFields( );

	/** The Values field, null without data fields. */
	PivotField getDataPivotField( );

	boolean getRowGrand( );

	void setRowGrand( boolean rowGrand );

	boolean getColumnGrand( );

	void setColumnGrand( boolean columnGrand );

	void setGrandTotalName( String name );

	void setColumnGrandTotalName( String name );

	void setUseAutoFormatting( boolean autoFormatting );

	void setDisplayNullString( boolean display );

	void setNullString( String text );

	void setCompactLayoutRowHeader( String header );

	void setCompactLayoutColumnHeader( String header );

	PivotFormats getFormats( );

	/** Lays the table out again from its fields and the cache's records. */
	void update( );

	/** The cells of the table, page fields left out. */
	Range getTableRange1( );

	/** Places the table with its upper-left cell on the cell. */
	void render( Cell upperLeft );
}
