// Stand-in for the spreadsheet library's chart, handing on to Apache POI (XDDF).
package com.obvivio.spreadsheet.impl.output.emitter.charts;

import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.charts.Chart;
import com.obvivio.spreadsheet.impl.output.charts.ChartType;
import com.obvivio.spreadsheet.impl.output.emitter.WorksheetImpl;
import com.obvivio.spreadsheet.impl.output.emitter.pivot.PivotTableImpl;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;

import java.util.EnumMap;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.Units;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Grouping;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFAreaChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPivotSource;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTDrawing;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTLocation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotTableDefinition;

/**
 * ChartImpl: a native chart on a sheet's drawing, its series bound to cell ranges.
 */
public class ChartImpl implements Chart
{
	private final XSSFSheet sheet;
	private final XSSFDrawing drawing;
	private final XSSFChart chart;
	private final Map<ChartType, XDDFChartData> data = new EnumMap<ChartType, XDDFChartData>( ChartType.class );
	private XDDFCategoryAxis categoryAxis;
	private XDDFValueAxis valueAxis;
	private XSSFPivotTable pivotTable;
	private int count;
	/** Series colours, for readers that draw series without fill as empty */
	private static final int[] PALETTE = {0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47};

	/**
	 * Creates the chart over the cells from the first to the last ones (zero-based, inclusive).
	 */
	public ChartImpl( Worksheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn )
	{
		this.sheet = ( (WorksheetImpl) sheet ).getPoiSheet( );
		drawing = this.sheet.createDrawingPatriarch( );
		chart = drawing.createChart( drawing.createAnchor( 0, 0, 0, 0, firstColumn, firstRow,
				lastColumn + 1, lastRow + 1 ) );
	}

	public void setOneCellAnchor( double width, double height )
	{
		CTDrawing ct = drawing.getCTDrawing( );
		long id = chart.getGraphicFrame( ).getId( );
		for ( int i = 0; i < ct.sizeOfTwoCellAnchorArray( ); i++ )
		{
			CTTwoCellAnchor two = ct.getTwoCellAnchorArray( i );
			if ( two.isSetGraphicFrame( )
					&& two.getGraphicFrame( ).getNvGraphicFramePr( ).getCNvPr( ).getId( ) == id )
			{
				CTOneCellAnchor one = ct.addNewOneCellAnchor( );
				one.setFrom( two.getFrom( ) );
				CTPositiveSize2D ext = one.addNewExt( );
				ext.setCx( Math.round( width * Units.EMU_PER_POINT ) );
				ext.setCy( Math.round( height * Units.EMU_PER_POINT ) );
				one.setGraphicFrame( two.getGraphicFrame( ) );
				one.setClientData( two.getClientData( ) );
				ct.removeTwoCellAnchor( i );
				return;
			}
		}
	}

	public void setPivotTableReference( String fileName, PivotTable pivotTable )
	{
		this.pivotTable = ( (PivotTableImpl) pivotTable ).getPoiPivotTable( );
		CTPivotSource source = chart.getCTChartSpace( ).addNewPivotSource( );
		source.setName( "[" + ( fileName == null ? "" : fileName ) + "]" //$NON-NLS-1$ //$NON-NLS-2$
				+ this.pivotTable.getParentSheet( ).getSheetName( ) + "!" //$NON-NLS-1$
				+ this.pivotTable.getCTPivotTableDefinition( ).getName( ) );
		source.addNewFmtId( ).setVal( 0 );
	}

	public String[] getPivotReferences( )
	{
		if ( pivotTable == null )
		{
			return null;
		}
		CTPivotTableDefinition definition = pivotTable.getCTPivotTableDefinition( );
		CTLocation location = definition.getLocation( );
		CellRangeAddress area = CellRangeAddress.valueOf( location.getRef( ) );
		int top = area.getFirstRow( ) + (int) location.getFirstDataRow( );
		int left = area.getFirstColumn( ) + (int) location.getFirstDataCol( );
		// the grand totals: a row under row fields, a column per data field beside column fields
		int bottom = area.getLastRow( ) - ( definition.getRowGrandTotals( )
				&& definition.isSetRowFields( ) ? 1 : 0 );
		int right = area.getLastColumn( );
		if ( definition.getColGrandTotals( ) && definition.isSetColFields( ) )
		{
			for ( CTField field : definition.getColFields( ).getFieldArray( ) )
			{
				if ( field.getX( ) >= 0 )
				{
					right -= definition.getDataFields( ).sizeOfDataFieldArray( );
					break;
				}
			}
		}
		String name = pivotTable.getParentSheet( ).getSheetName( );
		String[] references = new String[Math.max( right - left + 2, 1 )];
		for ( int column = left - 1; column <= right; column++ )
		{
			references[column - left + 1] = column < area.getFirstColumn( ) ? null
					: new CellRangeAddress( top, bottom, column, column ).formatAsString( name, true );
		}
		return references;
	}

	public void setTitle( String title )
	{
		chart.setTitleText( title );
		chart.setAutoTitleDeleted( false );
	}

	public void setLegend( boolean visible )
	{
		if ( visible )
		{
			chart.getOrAddLegend( ).setPosition( LegendPosition.RIGHT );
		}
	}

	public void addSeries( ChartType type, boolean stacked, String title, String categories,
			String values )
	{
		XDDFChartData chartData = data.get( type );
		if ( chartData == null )
		{
			chartData = createData( type, stacked );
			data.put( type, chartData );
		}
		CellRangeAddress valueRange = range( values );
		XSSFSheet valueSheet = sheet( values );
		XDDFDataSource<String> categoryData;
		if ( categories != null )
		{
			categoryData = XDDFDataSourcesFactory.fromStringCellRange( sheet( categories ),
					range( categories ) );
		}
		else
		{
			// without categories the points are numbered
			String[] numbers = new String[valueRange.getNumberOfCells( )];
			for ( int i = 0; i < numbers.length; i++ )
			{
				numbers[i] = String.valueOf( i + 1 );
			}
			categoryData = XDDFDataSourcesFactory.fromArray( numbers );
		}
		XDDFChartData.Series series = chartData.addSeries( categoryData,
				XDDFDataSourcesFactory.fromNumericCellRange( valueSheet, valueRange ) );
		if ( title != null || valueRange.getFirstRow( ) == 0 )
		{
			series.setTitle( title, null );
		}
		else
		{
			CellReference header = new CellReference( valueSheet.getSheetName( ),
					valueRange.getFirstRow( ) - 1, valueRange.getFirstColumn( ), true, true );
			org.apache.poi.ss.usermodel.Row row = valueSheet.getRow( header.getRow( ) );
			series.setTitle( new DataFormatter( ).formatCellValue( row == null ? null
					: row.getCell( header.getCol( ) ) ), header );
		}
		if ( type == ChartType.pie )
		{
			for ( int i = 0; i < valueRange.getNumberOfCells( ); i++ )
			{
				series.getDataPoint( i ).setFillProperties( fill( i ) );
			}
		}
		else if ( type == ChartType.line )
		{
			series.setLineProperties( new XDDFLineProperties( fill( count ) ) );
			( (XDDFLineChartData.Series) series ).setSmooth( false );
		}
		else
		{
			series.setFillProperties( fill( count ) );
		}
		count++;
		chart.plot( chartData );
	}

	private static XDDFSolidFillProperties fill( int index )
	{
		int rgb = PALETTE[index % PALETTE.length];
		return new XDDFSolidFillProperties( XDDFColor.from( new byte[]{
				(byte) ( rgb >> 16 ), (byte) ( rgb >> 8 ), (byte) rgb} ) );
	}

	private XDDFChartData createData( ChartType type, boolean stacked )
	{
		if ( type == ChartType.pie )
		{
			XDDFChartData pie = chart.createData( ChartTypes.PIE, null, null );
			pie.setVaryColors( true );
			return pie;
		}
		if ( categoryAxis == null )
		{
			boolean horizontal = type == ChartType.bar;
			categoryAxis = chart.createCategoryAxis( horizontal ? AxisPosition.LEFT
					: AxisPosition.BOTTOM );
			valueAxis = chart.createValueAxis( horizontal ? AxisPosition.BOTTOM
					: AxisPosition.LEFT );
			valueAxis.setCrosses( AxisCrosses.AUTO_ZERO );
			valueAxis.setCrossBetween( AxisCrossBetween.BETWEEN );
		}
		Grouping grouping = stacked ? Grouping.STACKED : Grouping.STANDARD;
		switch ( type )
		{
			case line :
				XDDFLineChartData line = (XDDFLineChartData) chart.createData( ChartTypes.LINE,
						categoryAxis, valueAxis );
				line.setGrouping( grouping );
				return line;
			case area :
				XDDFAreaChartData area = (XDDFAreaChartData) chart.createData( ChartTypes.AREA,
						categoryAxis, valueAxis );
				area.setGrouping( grouping );
				return area;
			default :
				XDDFBarChartData bar = (XDDFBarChartData) chart.createData( ChartTypes.BAR,
						categoryAxis, valueAxis );
				bar.setBarDirection( type == ChartType.bar ? BarDirection.BAR : BarDirection.COL );
				if ( stacked )
				{
					bar.setBarGrouping( BarGrouping.STACKED );
					bar.setOverlap( (byte) 100 );
				}
				return bar;
		}
	}

	private XSSFSheet sheet( String reference )
	{
		String name = new AreaReference( reference, SpreadsheetVersion.EXCEL2007 ).getFirstCell( )
				.getSheetName( );
		return name == null ? sheet : sheet.getWorkbook( ).getSheet( name );
	}

	private static CellRangeAddress range( String reference )
	{
		AreaReference area = new AreaReference( reference, SpreadsheetVersion.EXCEL2007 );
		return new CellRangeAddress( area.getFirstCell( ).getRow( ), area.getLastCell( ).getRow( ),
				area.getFirstCell( ).getCol( ), area.getLastCell( ).getCol( ) );
	}
}
