// Stand-in for the spreadsheet library's pivot table, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.pivot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.*;

import static com.obvivio.spreadsheet.impl.output.emitter.pivot.PivotFormatImpl.or;

import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.emitter.CellImpl;
import com.obvivio.spreadsheet.impl.output.emitter.RangeImpl;
import com.obvivio.spreadsheet.impl.output.emitter.WorksheetImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotField;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFieldOrientation;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFields;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFormats;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.obvivio.spreadsheet.impl.output.pivot.SubtotalType;

/**
 * A pivot table of POI. Field x is cache field x (and pivot field x), x = -2 the Values field.
 * The cache refreshes on load, so Excel and LibreOffice compute the values; {@link #update()}
 * writes the items of the fields on areas and the location the table will take.
 */
public class PivotTableImpl implements PivotTable
{
	/** The date groups, finest first, in the order of addDateGroupField's flags. */
	private static final List<String> GROUPS = Arrays.asList( "seconds", "minutes", "hours", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"days", "months", "quarters", "years" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final int[] GROUP_FIELDS = {Calendar.SECOND, Calendar.MINUTE,
			Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.MONTH,
			Calendar.YEAR};
	/** Item labels of the groups of fixed items: pattern and count. */
	private static final String[] GROUP_PATTERNS = {":ss", ":mm", "h a", "d-MMM", "MMM"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final int[] GROUP_COUNTS = {60, 60, 24, 366, 12};

	private final XSSFPivotTable table;
	final CTPivotTableDefinition def;
	private final CTCacheFields cacheFields;
	final WorksheetImpl sheet;
	private final XSSFSheet source;
	/** The source range, header row included. */
	private final CellRangeAddress area;
	private final List<PivotFieldImpl> fields = new ArrayList<PivotFieldImpl>( );
	final List<PivotFieldImpl> dataFields = new ArrayList<PivotFieldImpl>( );
	private final PivotFieldImpl values = new PivotFieldImpl( this, -2, false );
	private boolean valuesOnRows;
	private final DataFormatter formatter = new DataFormatter( );

	PivotTableImpl( XSSFPivotTable table, WorksheetImpl sheet, RangeImpl source )
	{
		this.table = table;
		this.sheet = sheet;
		def = table.getCTPivotTableDefinition( );
		table.getPivotCacheDefinition( ).getCTPivotCacheDefinition( ).setRefreshOnLoad( true );
		cacheFields = table.getPivotCacheDefinition( ).getCTPivotCacheDefinition( ).getCacheFields( );
		this.source = source.getWorksheet( ).getPoiSheet( );
		area = new CellRangeAddress( source.getRowIndex( ), source.getLastRowIndex( ),
				source.getColumnIndex( ), source.getLastColumnIndex( ) );
	}

	public XSSFPivotTable getPoiPivotTable( )
	{
		return table;
	}

	CTPivotField pivotField( int x )
	{
		return def.getPivotFields( ).getPivotFieldArray( x );
	}

	CTCacheField cacheField( int x )
	{
		return cacheFields.getCacheFieldArray( x );
	}

	/** The shown name: the pivot field's own, else the cache field's. */
	String name( int x )
	{
		return pivotField( x ).isSetName( ) ? pivotField( x ).getName( )
				: cacheField( x ).getName( );
	}

	/**
	 * A source field on an area keeps its cache name, which the source header must match; other
	 * fields are renamed in the cache.
	 */
	void rename( int x, String name )
	{
		if ( cacheField( x ).getDatabaseField( ) && pivotField( x ).isSetAxis( ) )
		{
			pivotField( x ).setName( name );
		}
		else
		{
			cacheField( x ).setName( name );
		}
	}

	int indexOf( String name )
	{
		if ( values.getName( ).equals( name ) )
		{
			return -2;
		}
		for ( int x = 0; x < cacheFields.sizeOfCacheFieldArray( ); x++ )
		{
			if ( name.equals( name( x ) ) )
			{
				return x;
			}
		}
		return -1;
	}

	PivotFieldImpl field( int x )
	{
		while ( x >= 0 && fields.size( ) <= x )
		{
			fields.add( new PivotFieldImpl( this, fields.size( ), false ) );
		}
		return x == -2 ? values : fields.get( x );
	}

	/** The fields of the row (0) or column (1) area. */
	List<Integer> axis( int axis )
	{
		List<Integer> xs = new ArrayList<Integer>( );
		CTField[] array = axis == 0 ? ( def.isSetRowFields( ) ? def.getRowFields( ).getFieldArray( ) : null )
				: ( def.isSetColFields( ) ? def.getColFields( ).getFieldArray( ) : null );
		for ( int i = 0; array != null && i < array.length; i++ )
		{
			xs.add( array[i].getX( ) );
		}
		return xs;
	}

	void setAxis( int axis, List<Integer> xs )
	{
		CTField[] array = new CTField[xs.size( )];
		for ( int i = 0; i < array.length; i++ )
		{
			array[i] = CTField.Factory.newInstance( );
			array[i].setX( xs.get( i ) );
		}
		if ( axis == 0 )
		{
			if ( def.isSetRowFields( ) )
			{
				def.unsetRowFields( );
			}
			if ( array.length > 0 )
			{
				def.addNewRowFields( ).setFieldArray( array );
				def.getRowFields( ).setCount( array.length );
			}
		}
		else
		{
			if ( def.isSetColFields( ) )
			{
				def.unsetColFields( );
			}
			if ( array.length > 0 )
			{
				def.addNewColFields( ).setFieldArray( array );
				def.getColFields( ).setCount( array.length );
			}
		}
	}

	int axisOf( int x )
	{
		if ( x == -2 )
		{
			return valuesOnRows ? 0 : 1;
		}
		STAxis.Enum axis = pivotField( x ).getAxis( );
		return axis == STAxis.AXIS_ROW ? 0 : axis == STAxis.AXIS_COL ? 1 : -1;
	}

	/** Puts the field on the area of the orientation, at its end. */
	void orient( int x, PivotFieldOrientation orientation )
	{
		int to = orientation == PivotFieldOrientation.rowField ? 0
				: orientation == PivotFieldOrientation.columnField ? 1 : -1;
		if ( x == -2 )
		{
			valuesOnRows = to == 0;
		}
		for ( int a = 0; a < 2; a++ )
		{
			List<Integer> xs = axis( a );
			xs.remove( Integer.valueOf( x ) );
			if ( a == to && ( x != -2 || dataFields.size( ) > 1 ) )
			{
				xs.add( x );
			}
			setAxis( a, xs );
		}
		if ( x >= 0 && to < 0 )
		{
			pivotField( x ).unsetAxis( );
		}
		else if ( x >= 0 )
		{
			pivotField( x ).setAxis( to == 0 ? STAxis.AXIS_ROW : STAxis.AXIS_COL );
		}
	}

	void move( int x, int position )
	{
		List<Integer> xs = axis( axisOf( x ) );
		xs.remove( Integer.valueOf( x ) );
		xs.add( position, x );
		setAxis( axisOf( x ), xs );
	}

	public PivotField getHiddenField( String name )
	{
		int x = indexOf( name );
		return x >= 0 && !pivotField( x ).isSetAxis( ) ? field( x ) : null;
	}

	public PivotField addRowField( String name )
	{
		int x = indexOf( name );
		orient( x, PivotFieldOrientation.rowField );
		return field( x );
	}

	public PivotField addColumnField( String name )
	{
		int x = indexOf( name );
		orient( x, PivotFieldOrientation.columnField );
		return field( x );
	}

	public PivotField addDataField( String name )
	{
		int x = indexOf( name );
		pivotField( x ).setDataField( true );
		CTDataFields ct = or( def.getDataFields( ), def::addNewDataFields );
		CTDataField dataField = ct.addNewDataField( );
		dataField.setFld( x );
		dataField.setName( "Sum of " + name ); //$NON-NLS-1$
		ct.setCount( ct.sizeOfDataFieldArray( ) );
		PivotFieldImpl field = new PivotFieldImpl( this, dataFields.size( ), true );
		dataFields.add( field );
		orient( -2, valuesOnRows ? PivotFieldOrientation.rowField
				: PivotFieldOrientation.columnField );
		return field;
	}

	public void addDateGroupField( String name, Date start, Date end, int by,
			boolean seconds, boolean minutes, boolean hours, boolean days, boolean months,
			boolean quarters, boolean years )
	{
		boolean[] on = {seconds, minutes, hours, days, months, quarters, years};
		int base = indexOf( name ), finer = -1;
		TreeSet<Date> dates = new TreeSet<Date>( );
		for ( int r = area.getFirstRow( ) + 1; r <= area.getLastRow( ); r++ )
		{
			Date date = date( source.getRow( r ), base );
			if ( date != null )
			{
				dates.add( date );
			}
		}
		Calendar min = Calendar.getInstance( ), max = Calendar.getInstance( );
		min.setTime( start != null ? start : dates.isEmpty( ) ? new Date( ) : dates.first( ) );
		max.setTime( end != null ? end : dates.isEmpty( ) ? min.getTime( ) : dates.last( ) );
		Calendar after = (Calendar) max.clone( );
		after.add( Calendar.DAY_OF_MONTH, 1 );
		CTSharedItems shared = cacheField( base ).getSharedItems( );
		shared.setContainsSemiMixedTypes( false );
		shared.setContainsNonDate( false );
		shared.setContainsDate( true );
		shared.setContainsString( false );
		shared.setMinDate( min );
		shared.setMaxDate( max );
		for ( int i = 0; i < on.length; i++ )
		{
			if ( !on[i] )
			{
				continue;
			}
			int x = base;
			if ( finer >= 0 )
			{
				CTCacheField cf = cacheFields.addNewCacheField( );
				cf.setName( Character.toUpperCase( GROUPS.get( i ).charAt( 0 ) )
						+ GROUPS.get( i ).substring( 1 ) );
				cf.setNumFmtId( 0 );
				cf.setDatabaseField( false );
				x = cacheFields.sizeOfCacheFieldArray( ) - 1;
				cacheFields.setCount( x + 1 );
				CTPivotFields pfs = def.getPivotFields( );
				pfs.addNewPivotField( ).setShowAll( false );
				pfs.setCount( pfs.sizeOfPivotFieldArray( ) );
				cacheField( finer ).getFieldGroup( ).setPar( x );
				int a = axisOf( base );
				if ( a >= 0 )
				{
					pivotField( x ).setAxis( pivotField( base ).getAxis( ) );
					List<Integer> xs = axis( a );
					xs.add( xs.indexOf( finer ), x );
					setAxis( a, xs );
				}
			}
			CTFieldGroup group = cacheField( x ).addNewFieldGroup( );
			group.setBase( base );
			CTRangePr range = group.addNewRangePr( );
			range.setGroupBy( STGroupBy.Enum.forString( GROUPS.get( i ) ) );
			range.setStartDate( min );
			range.setEndDate( after );
			if ( i == 3 && by > 1 )
			{
				range.setGroupInterval( by );
			}
			SimpleDateFormat format = new SimpleDateFormat( "M/d/yyyy", Locale.US ); //$NON-NLS-1$
			CTGroupItems items = group.addNewGroupItems( );
			items.addNewS( ).setV( "<" + format.format( min.getTime( ) ) ); //$NON-NLS-1$
			if ( i >= 5 )
			{
				for ( int n = i == 5 ? 1 : min.get( Calendar.YEAR ); n <= ( i == 5 ? 4
						: max.get( Calendar.YEAR ) ); n++ )
				{
					items.addNewS( ).setV( ( i == 5 ? "Qtr" : "" ) + n ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else
			{
				Calendar c = Calendar.getInstance( );
				c.clear( );
				c.set( 2000, 0, 1 ); // a leap year, for 29-Feb
				SimpleDateFormat label = new SimpleDateFormat( GROUP_PATTERNS[i], Locale.US );
				for ( int n = 0; n < GROUP_COUNTS[i]; n++ )
				{
					items.addNewS( ).setV( label.format( c.getTime( ) ) );
					c.add( i == 3 ? Calendar.DAY_OF_YEAR : GROUP_FIELDS[i], 1 );
				}
			}
			items.addNewS( ).setV( ">" + format.format( after.getTime( ) ) ); //$NON-NLS-1$
			items.setCount( items.sizeOfSArray( ) );
			finer = x;
		}
	}

	private Date date( XSSFRow row, int x )
	{
		XSSFCell cell = row == null ? null : row.getCell( area.getFirstColumn( ) + x );
		return cell != null && cell.getCellType( ) == CellType.NUMERIC ? cell.getDateCellValue( )
				: null;
	}

	/** The item of field x in a record: a date part for a date group, else the value. */
	private Object item( XSSFRow row, int x )
	{
		CTCacheField cf = cacheField( x );
		if ( cf.isSetFieldGroup( ) )
		{
			Date date = date( row, (int) cf.getFieldGroup( ).getBase( ) );
			if ( date == null )
			{
				return ""; //$NON-NLS-1$
			}
			Calendar c = Calendar.getInstance( );
			c.setTime( date );
			int g = GROUPS.indexOf( cf.getFieldGroup( ).getRangePr( ).getGroupBy( ).toString( ) );
			int v = c.get( GROUP_FIELDS[g] );
			return g == 5 ? v / 3 : g == 3 ? c.get( Calendar.MONTH ) * 100 + v : v;
		}
		XSSFCell cell = row == null ? null : row.getCell( area.getFirstColumn( ) + x );
		return cell == null ? "" : cell.getCellType( ) == CellType.NUMERIC ? (Object) cell.getNumericCellValue( ) //$NON-NLS-1$
				: formatter.formatCellValue( cell );
	}

	public PivotFields getRowFields( )
	{
		return fields( 0 );
	}

	public PivotFields getColumnFields( )
	{
		return fields( 1 );
	}

	public PivotFields getDataFields( )
	{
		return fields( 2 );
	}

	private PivotFields fields( final int axis )
	{
		return new PivotFields( ) {

			public int getCount( )
			{
				return axis == 2 ? dataFields.size( ) : axis( axis ).size( );
			}

			public PivotField get( int index )
			{
				return axis == 2 ? dataFields.get( index ) : field( axis( axis ).get( index ) );
			}
		};
	}

	public PivotField getDataPivotField( )
	{
		return dataFields.isEmpty( ) ? null : values;
	}

	/** The grand total column on the right (colGrandTotals in the file format). */
	public boolean getRowGrand( )
	{
		return def.getColGrandTotals( );
	}

	public void setRowGrand( boolean rowGrand )
	{
		def.setColGrandTotals( rowGrand );
	}

	/** The grand total row at the bottom (rowGrandTotals in the file format). */
	public boolean getColumnGrand( )
	{
		return def.getRowGrandTotals( );
	}

	public void setColumnGrand( boolean columnGrand )
	{
		def.setRowGrandTotals( columnGrand );
	}

	public void setGrandTotalName( String name )
	{
		def.setGrandTotalCaption( name );
	}

	/** The file format has one grand total caption for both grand totals. */
	public void setColumnGrandTotalName( String name )
	{
		def.setGrandTotalCaption( name );
	}

	public void setUseAutoFormatting( boolean autoFormatting )
	{
		def.setUseAutoFormatting( autoFormatting );
	}

	public void setDisplayNullString( boolean display )
	{
		def.setShowMissing( display );
	}

	public void setNullString( String text )
	{
		def.setMissingCaption( text );
	}

	public void setCompactLayoutRowHeader( String header )
	{
		def.setRowHeaderCaption( header );
	}

	public void setCompactLayoutColumnHeader( String header )
	{
		def.setColHeaderCaption( header );
	}

	public PivotFormats getFormats( )
	{
		return ( name, items, flags ) -> new PivotFormatImpl( this, name, items, flags );
	}

	/**
	 * Writes the items of the fields on areas (sorted values, or the date group's items) and
	 * sizes the location for the lines the items, subtotals and grand totals take.
	 */
	public void update( )
	{
		int[] size = new int[2];
		for ( int a = 0; a < 2; a++ )
		{
			List<Integer> xs = axis( a );
			boolean hasValues = xs.remove( Integer.valueOf( -2 ) );
			List<Set<List<Object>>> prefixes = new ArrayList<Set<List<Object>>>( );
			for ( int x : xs )
			{
				TreeMap<Object, Object> items = new TreeMap<Object, Object>( ( p, q ) -> p instanceof Double
						&& q instanceof Double ? ( (Double) p ).compareTo( (Double) q )
						: String.valueOf( p ).compareTo( String.valueOf( q ) ) );
				prefixes.add( new HashSet<List<Object>>( ) );
				for ( int r = area.getFirstRow( ) + 1; r <= area.getLastRow( ); r++ )
				{
					List<Object> key = new ArrayList<Object>( );
					for ( int y : xs.subList( 0, prefixes.size( ) ) )
					{
						key.add( item( source.getRow( r ), y ) );
					}
					prefixes.get( prefixes.size( ) - 1 ).add( key );
					items.put( key.get( key.size( ) - 1 ), formatter.formatCellValue( source.getRow( r )
							.getCell( area.getFirstColumn( ) + x ) ) );
				}
				setItems( x, items.values( ) );
			}
			int n = xs.size( ), lines = n == 0 ? 1 : prefixes.get( n - 1 ).size( );
			for ( int i = 0; i < n - 1; i++ )
			{
				CTPivotField pf = pivotField( xs.get( i ) );
				boolean outline = a == 0 && pf.getOutline( );
				lines += ( outline ? prefixes.get( i ).size( ) : 0 )
						+ ( pf.getDefaultSubtotal( ) && !( outline && pf.getSubtotalTop( ) )
								? prefixes.get( i ).size( ) : 0 );
			}
			if ( n > 0 && ( a == 0 ? def.getRowGrandTotals( ) : def.getColGrandTotals( ) ) )
			{
				lines++;
			}
			size[a] = lines * ( hasValues ? dataFields.size( ) : 1 );
		}
		List<Integer> rows = axis( 0 ), columns = axis( 1 );
		int dataColumn = 1;
		for ( int i = 1; i < rows.size( ); i++ )
		{
			int x = rows.get( i - 1 );
			dataColumn += x == -2 || !pivotField( x ).getCompact( ) || !pivotField( x ).getOutline( ) ? 1 : 0;
		}
		CTLocation location = def.getLocation( );
		CellRangeAddress ref = CellRangeAddress.valueOf( location.getRef( ) );
		int dataRow = columns.isEmpty( ) ? 1 : columns.size( ) + 1;
		location.setFirstHeaderRow( 1 );
		location.setFirstDataRow( dataRow );
		location.setFirstDataCol( dataColumn );
		location.setRef( new CellRangeAddress( ref.getFirstRow( ), ref.getFirstRow( ) + dataRow
				+ size[0] - 1, ref.getFirstColumn( ), ref.getFirstColumn( ) + dataColumn + size[1]
				- 1 ).formatAsString( ) );
	}

	/** Items x = 0.. of the shared (or date group) items, then one per subtotal. */
	private void setItems( int x, java.util.Collection<Object> texts )
	{
		CTCacheField cf = cacheField( x );
		int count = texts.size( );
		if ( cf.isSetFieldGroup( ) )
		{
			count = cf.getFieldGroup( ).getGroupItems( ).sizeOfSArray( );
		}
		else
		{
			CTSharedItems shared = CTSharedItems.Factory.newInstance( );
			for ( Object text : texts )
			{
				shared.addNewS( ).setV( (String) text );
			}
			shared.setCount( count );
			cf.setSharedItems( shared );
		}
		CTPivotField pf = pivotField( x );
		CTItems items = CTItems.Factory.newInstance( );
		for ( int i = 0; i < count; i++ )
		{
			items.addNewItem( ).setX( i );
		}
		if ( pf.getDefaultSubtotal( ) )
		{
			items.addNewItem( ).setT( STItemType.DEFAULT );
		}
		for ( SubtotalType subtotal : field( x ).getSubtotals( ) )
		{
			if ( subtotal != SubtotalType.automatic )
			{
				items.addNewItem( ).setT( STItemType.Enum.forString( PivotFieldImpl.TYPES[subtotal.ordinal( )] ) );
			}
		}
		items.setCount( items.sizeOfItemArray( ) );
		pf.setItems( items );
	}

	public Range getTableRange1( )
	{
		CellRangeAddress ref = CellRangeAddress.valueOf( def.getLocation( ).getRef( ) );
		return new RangeImpl( sheet, ref.getFirstRow( ), ref.getFirstColumn( ), ref.getLastRow( ),
				ref.getLastColumn( ) );
	}

	public void render( Cell upperLeft )
	{
		XSSFCell cell = ( (CellImpl) upperLeft ).getPoiCell( );
		CellRangeAddress ref = CellRangeAddress.valueOf( def.getLocation( ).getRef( ) );
		def.getLocation( ).setRef( new CellRangeAddress( cell.getRowIndex( ), cell.getRowIndex( )
				+ ref.getLastRow( ) - ref.getFirstRow( ), cell.getColumnIndex( ), cell.getColumnIndex( )
				+ ref.getLastColumn( ) - ref.getFirstColumn( ) ).formatAsString( ) );
	}
}
