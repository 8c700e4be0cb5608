/*
 * Turns a crosstab design and the result data already written to a data sheet into a spreadsheet
 * pivot table, then styles it from the crosstab's cached cell styles. generatePivotTable finds the
 * crosstab, from the handler when none is passed, and makes the data sheet area the source range
 * of a new pivot cache. It adds the table at the destination cells, maps row and column levels to
 * pivot fields in processAxis, and maps measures to data fields in processMeasures. Those
 * field-to-level and field-to-measure maps drive processStyles, which adds pivot formats whose
 * number formats come from getNumberFormat. Grand totals, styles and grand-total labels are
 * applied only when a handler is present, and the table is then updated and rendered at its
 * top-left cell.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.Area;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.DataSheetResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.data.impl.ListRange;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.i18n.Messages;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.ExcelPivotTableUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.MergedDateBinding;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;
import com.obvivio.birt.report.model.api.TimeDimensionHandle;
import com.obvivio.spreadsheet.impl.output.Border;
import com.obvivio.spreadsheet.impl.output.BorderStyle;
import com.obvivio.spreadsheet.impl.output.BordersIndex;
import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.Format;
import com.obvivio.spreadsheet.impl.output.HAlign;
import com.obvivio.spreadsheet.impl.output.Interior;
import com.obvivio.spreadsheet.impl.output.Pattern;
import com.obvivio.spreadsheet.impl.output.PivotFormat;
import com.obvivio.spreadsheet.impl.output.Range;
import com.obvivio.spreadsheet.impl.output.UnderlineStyle;
import com.obvivio.spreadsheet.impl.output.VAlign;
import com.obvivio.spreadsheet.impl.output.Workbook;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.drawing.Color;
import com.obvivio.spreadsheet.impl.output.emitter.CellImpl;
import com.obvivio.spreadsheet.impl.output.emitter.Value;
import com.obvivio.spreadsheet.impl.output.emitter.drawing.PackageFactory;
import com.obvivio.spreadsheet.impl.output.emitter.pivot.PivotFieldImpl;
import com.obvivio.spreadsheet.impl.output.pivot.ConsolidationFunction;
import com.obvivio.spreadsheet.impl.output.pivot.LayoutFormType;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCache;
import com.obvivio.spreadsheet.impl.output.pivot.PivotCaches;
import com.obvivio.spreadsheet.impl.output.pivot.PivotField;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFieldOrientation;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFields;
import com.obvivio.spreadsheet.impl.output.pivot.PivotFormats;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTables;
import com.obvivio.spreadsheet.impl.output.pivot.SelectionFlags;
import com.obvivio.spreadsheet.impl.output.pivot.SortOrder;
import com.obvivio.spreadsheet.impl.output.pivot.SubtotalLocationType;
import com.obvivio.spreadsheet.impl.output.pivot.SubtotalType;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.css.engine.value.DataFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.DateTimeUtil;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.StyleBuilder;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.layout.pdf.util.PropertyUtil;
import org.eclipse.birt.report.item.crosstab.core.ICrosstabConstants;
import org.eclipse.birt.report.item.crosstab.core.de.AggregationCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.LevelViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.olap.DimensionHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.w3c.dom.css.CSSValue;

/**
 * Builds Excel pivot tables from crosstabs.
 */
public class XlsxPivotTableUtil extends ExcelPivotTableUtil
{
    /** Name of the field holding the data fields. */
    public static final String VALUES_FIELD_NAME = "Values";

    /**
     * Date level types in a fixed order. processMergedDate uses each type's index into this list
     * as the slot in a seven-element flag array, and passes that array to addDateGroupField in
     * this same order. Reordering or adding entries shifts which grouping each flag turns on.
     */
    private static ArrayList<String> DATE_TIME_TYPES = new ArrayList<String>( );

    /**
     * Maps generic CSS font families to a concrete font name for applyStyle. A family with no
     * entry here is passed to the font unchanged.
     */
    private static Map<String, String> fontMapping = new HashMap<String, String>( );

    static
    {
        // Entries are added from the smallest unit to the largest, so index 0 is "second" and
        // index 6 is "year". processMergedDate depends on these positions.
        DATE_TIME_TYPES.add( "second" );
        DATE_TIME_TYPES.add( "minute" );
        DATE_TIME_TYPES.add( "hour" );
        DATE_TIME_TYPES.add( "day-of-month" );
        DATE_TIME_TYPES.add( "month" );
        DATE_TIME_TYPES.add( "quarter" );
        DATE_TIME_TYPES.add( "year" );
        // Only the two generic families are mapped. Any other family name, including "monospace",
        // reaches the pivot font as it is.
        fontMapping.put( "serif", "Calibri" );
        fontMapping.put( "sans-serif", "Calibri" );
    }

    /**
     * Create pivot table on a worksheet from a crosstab.
     */
    public static PivotTable generatePivotTable( Workbook book,
        Worksheet sheet, PivotTableHandler handler,
        CrosstabReportItemHandle crosstab, ExtendedItemDesign design,
        ResultSetView resultSetView, int startColumn, int endColumn,
        int startRow, int endRow, XlsContext xlsContext, CrosstabBindings crosstabBindings)
        throws Exception
    {
        // The handler-only overload passes a null crosstab, so both the crosstab and its bindings
        // are then read from the handler. Any bindings the caller passed are replaced in that
        // case, which keeps the crosstab and its bindings from the same source.
        if ( crosstab == null )
        {
            crosstabBindings = handler.getCrosstabBindings( );
            crosstab = handler.getCrosstab( );
        }
        // Neither the caller nor the handler supplied a crosstab. Returns null without touching
        // the sheet, so the caller gets no table and no empty-table message.
        if ( crosstab == null )
        {
            return null;
        }

        // getDataRange throws for a view that is not a data sheet view, for an empty area list and
        // for more than one area. It returns null only when the single area has zero rows, which
        // is the case handled below.
        Range dataRange = getDataRange( book, resultSetView );
        if ( dataRange == null )
        {
            // Empty data range: show a message instead of a pivot table
            Cells cells = sheet.getCells( startRow - 1, startColumn - 1,
                endRow - 1, endColumn - 1 );
            // The caller's start and end rows and columns are one-based and inclusive. Subtracting
            // one gives the zero-based cell indices the sheet uses, so rows 3 to 10 become indices
            // 2 to 9. The cells are centred and merged into one block before the message is
            // written, so the message fills the space the table would have used.
            cells.setVerticalAlignment( VAlign.center );
            cells.setHorizontalAlignment( HAlign.center );
            cells.getRange( ).merge( );
            cells.setValue( Messages.getString( Messages.EMPTY_PIVOT_TABLE ) );
            return null;
        }

        // A new cache is created for every table, built from the data sheet range. The table added
        // below reads its fields from this cache.
        PivotCaches pivotCaches = book.getPivotCaches( );
        PivotCache pivotCache = pivotCaches.create( dataRange );

        // Same one-based to zero-based shift as for the empty message. The destination range is
        // also handed to processStyles later.
        Range destinationRange = sheet.getRange( startRow - 1, startColumn - 1,
            endRow - 1, endColumn - 1 );

        PivotTables pivotTables = sheet.getPivotTables( );
        // The name's suffix is the book's cache count, read after the new cache was created for
        // this table.
        String tableName = "PivotTable" + pivotCaches.getCount( );
        PivotTable pivotTable = pivotTables.add( pivotCache,
            destinationRange, tableName );

        // The crosstab-only overload passes a null handler. It then skips this block, so the
        // grand-total flags and auto-formatting keep whatever defaults the new table has.
        if ( handler != null )
        {
            boolean hasMeasures = !crosstab.getAllMeasures( ).isEmpty( );
            // A grand total on the crosstab's column axis turns on the pivot's row grand, and
            // one on the row axis turns on the column grand. Both also need at least one
            // measure.
            boolean hasColumnGrand = crosstab.getGrandTotal( ICrosstabConstants.COLUMN_AXIS_TYPE ) != null;
            // Example: a crosstab with a column-axis grand total but no measures leaves the row
            // grand off, because hasMeasures is false.
            pivotTable.setRowGrand( hasMeasures && hasColumnGrand );

            boolean hasRowGrand = crosstab.getGrandTotal( ICrosstabConstants.ROW_AXIS_TYPE ) != null;
            pivotTable.setColumnGrand( hasMeasures && hasRowGrand );

            // xlsContext is dereferenced only inside handler-guarded blocks. The crosstab-only
            // overload passes a null context, and it reaches neither this call nor the locale
            // lookup for processStyles.
            pivotTable.setUseAutoFormatting( xlsContext.isAutoFitPivotTable( ) );

            // TODO use visibility expression
        }


        String emptyValue = crosstab.getEmptyCellValue( );
        // An empty string is treated like null, so the table keeps its default display of empty
        // cells. Any non-empty value turns on the null string and sets the text shown in empty
        // cells.
        if ( emptyValue != null && emptyValue.length( ) > 0 )
        {
            pivotTable.setDisplayNullString( true );
            pivotTable.setNullString( emptyValue );
        }

        // Rows are processed before columns and measures. Each step appends fields to the table,
        // and processAxis reads the last appended field to key its map. The maps tie each pivot
        // field to the crosstab level it came from, for styling later.
        Map<PivotField, LevelViewHandle> rowMapping = processAxis( crosstabBindings,
            crosstab, ICrosstabConstants.ROW_AXIS_TYPE, pivotTable, dataRange );
        Map<PivotField, LevelViewHandle> colMapping = processAxis( crosstabBindings,
            crosstab, ICrosstabConstants.COLUMN_AXIS_TYPE, pivotTable, dataRange );
        // The result set's column names are the only names a measure can bind to. A measure with
        // no matching column gets no data field and no map entry.
        Map<PivotField, MeasureViewHandle> dataMapping = processMeasures(
            crosstab, pivotTable, resultSetView.getColumnNames( ) );

        // Runs after processMeasures because the data pivot field it moves to rows is only looked
        // up once the data fields exist. With no data field it changes nothing.
        validateMeasureDirection( crosstab, pivotTable );

        if ( handler != null )
        {
            // Caption of the pseudo field that holds the data fields, used only when the handler
            // is present.
            PivotField dataPivotField = pivotTable.getDataPivotField( );
            // Set caption for data field.
            if ( dataPivotField != null )
            {
                dataPivotField.setCaption( "Data" );
            }

            // Set compact layout row/column header.
            PivotFields rowFields = pivotTable.getRowFields( );
            // Compact layout headers take the name of the first field on each axis. An axis with
            // no fields leaves its header unset.
            if ( rowFields.getCount( ) > 0 )
            {
                pivotTable.setCompactLayoutRowHeader( rowFields.get( 0 )
                    .getName( ) );
            }

            PivotFields columnFields = pivotTable.getColumnFields( );
            if ( columnFields.getCount( ) > 0 )
            {
                pivotTable.setCompactLayoutColumnHeader( columnFields.get( 0 )
                    .getName( ) );
            }

            // Needs the three maps from processAxis and processMeasures, and runs after the grand
            // flags are set because processGrandIntersectionStyles reads both flags. The handler
            // supplies the table content for the whole-table style and the two style caches.
            processStyles( book, crosstab, handler.getTable( ), pivotTable,
                handler.getCellStyleCache( ), handler.getDataStyleCache( ),
                rowMapping, colMapping, dataMapping, xlsContext.getLocale( ),
                destinationRange );

            // The row grand comes from the crosstab's column-axis grand total, so its label is
            // taken from the column axis. The column grand likewise uses the row axis.
            if ( pivotTable.getRowGrand( ) )
            {
                processGrandTotalLabels( pivotTable,
                    crosstab,
                    handler,
                    ICrosstabConstants.COLUMN_AXIS_TYPE );
            }
            if ( pivotTable.getColumnGrand( ) )
            {
                processGrandTotalLabels( pivotTable,
                    crosstab,
                    handler,
                    ICrosstabConstants.ROW_AXIS_TYPE );
            }
        }
        // update runs before the table range is read. The range's row and column then choose the
        // sheet cell from which render writes the table.
        pivotTable.update( );
        Range tableRange1 = pivotTable.getTableRange1( );
        Cell upperLeft = sheet.getCell( tableRange1.getRowIndex( ),
            tableRange1.getColumnIndex( ) );
        pivotTable.render( upperLeft );

        return pivotTable;
    }

    /**
     * Create a pivot table for a pivot table handler.
     */
    public static PivotTable generatePivotTable( Workbook book, Worksheet sheet,
        PivotTableHandler handler, ResultSetView resultSetView, int startColumn,
        int endColumn, int startRow, int endRow, XlsContext context )
        throws Exception
    {
        // Passes a null crosstab and design, so the main method takes the crosstab and its
        // bindings from the handler. A handler without a crosstab makes the result null.
        return generatePivotTable( book, sheet, handler,
            null, null,
            resultSetView, startColumn, endColumn, startRow,
            endRow, context, null );
    }

    /**
     * Create a pivot table for a crosstab.
     */
    public static PivotTable generatePivotTable( Workbook book, Worksheet sheet,
        CrosstabReportItemHandle crosstab, ExtendedItemDesign design,
        ResultSetView resultSetView, int startColumn, int endColumn,
        int startRow, int endRow, CrosstabBindings crosstabBindings)
        throws Exception
    {
        // Handler and context are null, so grand totals, auto-formatting, captions, styles and
        // grand-total labels are skipped. The table still gets its axes, data fields, measure
        // direction and empty-cell text.
        return generatePivotTable( book, sheet, null, crosstab, design,
            resultSetView, startColumn, endColumn, startRow,
            endRow, null, crosstabBindings);
    }

    /**
     * Only a view backed by data sheet cells can feed a pivot cache. Any other view throws instead
     * of returning null, so a null result from here only ever means an area with zero rows.
     */
    static Range getDataRange( Workbook book, ResultSetView result )
    {
        if ( result instanceof DataSheetResultSetView )
        {
            DataSheetResultSetView dataSheetResult = (DataSheetResultSetView) result;
            return getRange( book, dataSheetResult.getRange( ) );
        }

        throw new IllegalArgumentException(
            "Result set view for pivot table must be a data sheet result set view." ); //$NON-NLS-1$
    }

    public static Range getRange( Workbook book,
        com.obvivio.birt.report.engine.emitter.xls.data.Range xlsRange )
    {
        // The range must be a ListRange, or the cast throws ClassCastException. It must also hold
        // exactly one area: none or several areas throw IllegalArgumentException, because a pivot
        // cache needs one block of cells.
        ListRange listRange = (ListRange) xlsRange;
        List<Area> areas = listRange.getAreas( );
        if ( areas.size( ) == 0 )
        {
            throw new IllegalArgumentException( "Empty range." ); //$NON-NLS-1$
        }
        if ( areas.size( ) > 1 )
        {
            throw new IllegalArgumentException(
                "Not a continous range." ); //$NON-NLS-1$
        }

        Area area = areas.get( 0 );
        // The sheet is found by the area's sheet name among the book's sheets, before the
        // empty-area check.
        Worksheet sheet = getSheet( book, area.getSheetName( ) );
        // An area with zero rows yields null rather than an exception. generatePivotTable shows
        // the empty-table message for it.
        if ( area.getRowCount( ) == 0 )
        {
            return null;
        }
        assert sheet != null;
        return sheet.getRange( area.getStartRow( ) - 1, area.getStartColumn( )
            - 1, area.getEndRow( ), area.getEndColumn( ) - 1 );
    }

    private static Worksheet getSheet( Workbook book, String sheetName )
    {
        // Looks the sheet up by name in the book's sheet collection and casts the result to
        // Worksheet.
        return (Worksheet) book.getSheets( ).get( sheetName );
    }

    /**
     * Adds one data field per crosstab measure, in the crosstab's measure order, and returns a map
     * from each data field to its measure. Measures whose column can't be found, or for which
     * addDataField returns null, are left out.
     */
    private static Map<PivotField, MeasureViewHandle> processMeasures(
        CrosstabReportItemHandle crosstab, PivotTable pivotTable,
        String[] availableNames ) throws BirtException
    {
        PivotFields dataFields = pivotTable.getDataFields( );

        Map<PivotField, MeasureViewHandle> mapping = new HashMap<PivotField, MeasureViewHandle>( );
        for ( int i = 0; i < crosstab.getMeasureCount( ); i++ )
        {
            MeasureViewHandle mv = crosstab.getMeasure( i );
            // The inherited lookup matches the measure against the result set's column names. A
            // null name means the measure has no column in the data sheet.
            String fieldName = findFieldName( mv, availableNames );
            if ( fieldName != null )
            {
                PivotField field = pivotTable.addDataField( fieldName );
                if ( field != null)
                {
                    // The map key is the last entry of the table's data field collection, not the
                    // object addDataField returned. processStyles and the grand-total styling look
                    // fields up by iterating getDataFields, so the keys must be those same
                    // objects.
                    field = dataFields.get( dataFields.getCount( ) - 1 );
                    // The consolidation function comes from the measure's aggregation name. A null
                    // or unrecognised name gives sum.
                    ConsolidationFunction function = findMeasureFunction( mv );
                    field.setFunction( function );
                    if ( mv != null && mv.getCubeMeasureName( ) != null )
                    {
                        // Renames the data field to the cube measure name, made unique against the
                        // result set's column names so it does not clash with a source column
                        // name.
                        field.setName( getUniqueFieldName( mv.getCubeMeasureName( ),
                            availableNames ) );
                    }
                    mapping.put( field, mv );
                }
            }
        }
        return mapping;
    }

    /**
     * Adds the levels of each dimension on one crosstab axis as row or column fields and returns a
     * map from each added field to its level view. A time dimension with a merged date binding
     * becomes a single date-grouped field where possible. Each other level gets its own field with
     * subtotals, sorting and tabular layout.
     */
    private static Map<PivotField, LevelViewHandle> processAxis(
        CrosstabBindings crosstabBindings,
        CrosstabReportItemHandle crosstab, int axisType,
        PivotTable pivotTable, Range dataRange )
    {
        // ROW_AXIS_TYPE is the row axis, and any other value is the column axis.
        boolean isRow = axisType == ICrosstabConstants.ROW_AXIS_TYPE;
        // The axis's field collection, read again after each add so the map key is the field the
        // table actually holds.
        PivotFields fields = isRow
            ? pivotTable.getRowFields( ) : pivotTable.getColumnFields( );

        Map<PivotField, LevelViewHandle> mapping = new HashMap<PivotField, LevelViewHandle>( );

        // The mirrored starting level of this axis, if any. When the loop reaches it, that level
        // and every later one on the axis show all items, even across later dimensions, because
        // mirrorStarted is never reset.
        LevelHandle mirrorStartingLevel = null;
        boolean mirrorStarted = false;
        CrosstabViewHandle crosstabView = crosstab.getCrosstabView( axisType );
        if ( crosstabView != null )
        {
            mirrorStartingLevel = crosstabView.getMirroredStartingLevel( );
        }

        for ( int i = 0; i < crosstab.getDimensionCount( axisType ); i++ )
        {
            DimensionViewHandle dv = crosstab.getDimension( axisType, i );
            DimensionHandle dimension = dv.getCubeDimension( );

            MergedDateBinding mergedBinding;
            // Only a time dimension with a merged binding takes the date-group path. If
            // processMergedDate returns false because the merged field can't be added, the
            // dimension falls through to the per-level loop below.
            if ( ( dimension.isTimeType( ) || dimension instanceof TimeDimensionHandle )
                && ( mergedBinding = crosstabBindings.getMergedLevelBinding( dv ) ) != null )
            {
                if ( processMergedDate( mergedBinding, fields, pivotTable, dataRange,
                    mirrorStartingLevel, mapping, isRow ) )
                {
                    continue;
                }
            }

            for ( int j = 0; j < dv.getLevelCount( ); j++ )
            {
                LevelViewHandle lv = dv.getLevel( j );

                // Compared by reference to the cube level handle, not by name. Once matched, the
                // flag stays set for the remaining levels.
                if ( mirrorStartingLevel != null
                    && mirrorStartingLevel == lv.getCubeLevel( ) )
                {
                    mirrorStarted = true;
                }
                String fieldName = findFieldName( lv );
                if ( fieldName != null )
                {
                    // addField returns null when the table has no hidden field with this name,
                    // either because no such column exists in the data or because it is already
                    // placed. The level is then skipped and left out of the map.
                    PivotField field = addField( pivotTable, isRow, fieldName );
                    if ( field != null )
                    {
                        // Subtotals and sorting follow the crosstab level: subtotals only where
                        // the level has an aggregation header with measures, and sorting from the
                        // level's sort direction.
                        setSubtotal( field, lv );

                        setupSortOption( lv, field );
                        
                        if ( mirrorStarted )
                        {
                            field.setShowAllItems( true );
                        }
                        field.setLayoutForm( LayoutFormType.tabular );
                        // The map key is the last field in the axis collection, the same objects
                        // processStyles iterates when it applies level styles.
                        mapping.put( fields.get( fields.getCount( ) - 1 ), lv );
                    }
                }
            }
        }
        return mapping;
    }

    /**
     * Maps the level's sort direction to the field's sort order. "desc" and "asc" match in any
     * case. Anything else, including null, gives manual order. The field sorts on its own name, so
     * renaming a field before this call changes the key it sorts on.
     */
    private static void setupSortOption( LevelViewHandle level,
            PivotField field )
    {
        String direction = getSortDirection( level );
        SortOrder sortOrder = SortOrder.manual;
        if ( "desc".equalsIgnoreCase( direction) )
        {
            sortOrder = SortOrder.descending;
        }
        else if ( "asc".equalsIgnoreCase( direction ) )
        {
            sortOrder = SortOrder.ascending;
        }
        field.autoSort( sortOrder, field.getName( ) );
    }

    /**
     * Builds one date-grouped field for a time dimension's merged binding. Levels whose type is
     * one of the seven date types become groups of that field, and other levels are added as
     * separate fields. Returns false only when the merged field itself can't be added, so that the
     * caller falls back to per-level fields.
     */
    private static boolean processMergedDate( MergedDateBinding mergedBinding,
        PivotFields fields, PivotTable pivotTable, Range dataRange,
        LevelHandle mirrorStartingLevel,
        Map<PivotField, LevelViewHandle> mapping, boolean isRow )
    {
        // The merged binding's name must match a hidden source field, or nothing is added and
        // false is returned.
        String fieldName = mergedBinding.getName( );
        PivotField field = addField( pivotTable, isRow, fieldName );
        if ( field == null )
        {
            return false;
        }

        // Create date group field
        DimensionViewHandle dv = mergedBinding.getDimension( );

        List<LevelViewHandle> groupedLevels = new ArrayList<LevelViewHandle>( );
        List<LevelViewHandle> nonGroupedLevels = new ArrayList<LevelViewHandle>( );
        // One flag per DATE_TIME_TYPES entry, aligned by index: index 0 is second and index 6 is
        // year.
        boolean[] groups = new boolean[7];
        for ( int i = 0; i < dv.getLevelCount( ); i++ )
        {
            LevelViewHandle lv = dv.getLevel( i );
            String levelType = lv.getCubeLevel( ).getDateTimeLevelType( );
            // Renames "day" so it matches the "day-of-month" entry. Without this, a day level
            // would be treated as non-grouped.
            if ( "day".equals( levelType ) )
            {
                // Excel uses day of month directly
                levelType = "day-of-month";
            }
            // Example: levels year, quarter and month give indices 6, 5 and 4. Flags 4 to 6 become
            // true, and all three levels go to groupedLevels. A level type not in the list, or
            // null, gives -1 and the level goes to nonGroupedLevels.
            int index = DATE_TIME_TYPES.indexOf( levelType );
            if ( index != -1 )
            {
                groups[index] = true;
                groupedLevels.add( lv );
            }
            else
            {
                nonGroupedLevels.add( lv );
            }
        }

        // The seven flags go in list order: second, minute, hour, day-of-month, month, quarter,
        // year.
        pivotTable.addDateGroupField( fieldName, null, null, 1, groups[0],
            groups[1], groups[2], groups[3], groups[4], groups[5], groups[6] );

        // Sort grouped levels from left to right
        Collections.sort( groupedLevels, new LevelDateTypeComparator( ) );

        // Map each grouped level to the field created for it by the date group.
        Map<LevelViewHandle, PivotField> levelToField = new HashMap<LevelViewHandle, PivotField>( fields.getCount( ) );

        // The grouped fields are taken to be the last groupedLevels.size() fields on the axis.
        // Example: 5 fields on the axis and 3 grouped levels give offset 2, so fields 2, 3 and 4
        // map to the sorted levels.
        int offset = fields.getCount( ) - groupedLevels.size( );
        for ( int i = 0; i < groupedLevels.size( ); i++ )
        {
            LevelViewHandle level = groupedLevels.get( i );
            PivotField levelField = fields.get( offset + i );

            levelToField.put( level, levelField );
            mapping.put( levelField, level );
        }

        // Non-grouped levels are appended after the grouped fields. A level with no column name,
        // or no hidden field by that name, is skipped and gets no position.
        for ( LevelViewHandle lv : nonGroupedLevels )
        {
            fieldName = findFieldName( lv );
            if ( fieldName == null )
            {
                continue;
            }

            PivotField fd = addField( pivotTable, isRow, fieldName );
            if ( fd == null)
            {
                continue;
            }

            levelToField.put( lv, fd );

            setSubtotal( fd, lv );

            // Keyed by the last field on the axis, the object later read through the axis
            // collection during styling.
            mapping.put( fields.get( fields.getCount( ) - 1 ), lv );
        }

        // Adjust pivot fields' position to sort by date level.
        reorderGroupedFields( mergedBinding, levelToField, offset );

        // Sets show-all-items, layout, names, subtotals and sorting for every level that has a
        // field, including the non-grouped ones.
        processGroupedFields( mergedBinding, pivotTable, dataRange, fields,
            mirrorStartingLevel, levelToField, isRow );

        // true tells processAxis to skip the per-level loop for this dimension.
        return true;
    }

    /**
     * Adds a named source field to the row or column axis. The field must still be hidden, that is
     * present in the cache but not yet placed; otherwise returns null and adds nothing. Compact
     * row layout is turned off for every field added here.
     */
    private static PivotField addField( PivotTable pivotTable, boolean isRow,
        String fieldName )
    {
        PivotField hiddenField = pivotTable.getHiddenField( fieldName );
        if ( hiddenField == null )
        {
            return null;
        }

        PivotField field = isRow ? pivotTable.addRowField( fieldName )
            : pivotTable.addColumnField( fieldName );
        field.setLayoutCompactRow( false );
        return field;
    }

    /**
     * Sort fields by time dimension levels.
     */
    private static void reorderGroupedFields(
        MergedDateBinding mergedBinding,
        Map<LevelViewHandle, PivotField> levelToField, int offset )
    {
        // Walks the dimension's levels in their design order, not in the order the fields were
        // added.
        DimensionViewHandle dv = mergedBinding.getDimension( );
        // Positions are assigned in the dimension's level order, starting at offset, for grouped
        // and non-grouped levels alike. For example, levels year, quarter and month with offset 2
        // end at positions 2, 3 and 4. A level that was skipped has no field and takes no position.
        int position = offset;
        for ( int i = 0; i < dv.getLevelCount( ); i++ )
        {
            LevelViewHandle level = dv.getLevel( i );
            PivotField field = levelToField.get( level );

            if ( field != null )
            {
                // Each placed field takes the next position, so grouped and non-grouped fields
                // interleave in the crosstab's level order.
                field.setPosition( position++ );
            }
        }
    }

    /**
     * Set up the fields of the merged date levels and give them the original
     * level names.
     */
    private static void processGroupedFields(
        MergedDateBinding mergedBinding, PivotTable pivotTable,
        Range dataRange, PivotFields fields,
        LevelHandle mirrorStartingLevel,
        Map<LevelViewHandle, PivotField> levelToField,
        boolean isRow )
    {
        // Set up the field of each level.
        DimensionViewHandle dv = mergedBinding.getDimension( );
        // For each level, the original source column named after the level is renamed out of the
        // way, and the level's field takes that name. The data sheet header is updated to match.
        for ( int i = 0; i < dv.getLevelCount( ); i++ )
        {
            LevelViewHandle level = dv.getLevel( i );
            String originalLevelName = findFieldName( level );
            // Null when no hidden source field carries the level's name, in which case no renaming
            // happens.
            PivotField originalField = pivotTable.getHiddenField( originalLevelName );

            PivotField field = levelToField.get( level );
            // A level that was skipped has no field.
            if ( field == null )
            {
                continue;
            }

            // Only the level that is itself the mirrored starting level shows all items on this
            // path. Later levels are not switched on here as they are in processAxis.
            if ( mirrorStartingLevel == level.getCubeLevel( ) )
            {
                field.setShowAllItems( true );
            }
            field.setLayoutForm( LayoutFormType.tabular );

            if ( originalField != null )
            {
                // Example: a level named "Month" renames its source field to "__Month_part", which
                // frees "Month" for the grouped or added field below.
                originalField.setName( "__" + originalLevelName + "_part" ); //$NON-NLS-1$ //$NON-NLS-2$

                // Fix cell value which is used in cache definition.
                Worksheet dataSheet = dataRange.getWorksheet( );
                // The first row of the data range is read as its header row. The scan stops at the
                // first cell whose formatted text equals the old level name, and that cell is
                // rewritten so the cache definition's header matches the renamed field. If no cell
                // matches, the header is left as it is.
                int row = dataRange.getRowIndex( );
                for ( int column = dataRange.getColumnIndex( ); column <= dataRange.getLastColumnIndex( ); column++ )
                {
                    if ( originalLevelName.equals( getCellText( dataSheet,
                        row,
                        column ) ) )
                    {
                        dataSheet.getCell( row, column ).setValue( originalField.getName( ) );
                        break;
                    }
                }

                // Must be set after the original field has been renamed.
                field.setName( originalLevelName );
            }

            // Runs after the rename, so setupSortOption sorts on the field's final name.
            setSubtotal( field, level );
            setupSortOption( level, field );
        }
    }

    /**
     * Returns the cell's formatted text, or null when it has no formatted value. The cast requires
     * the sheet's cells to be CellImpl instances.
     */
    private static String getCellText( Worksheet worksheet, int row, int col )
    {
        String text = null;
        CellImpl cell = (CellImpl) worksheet.getCell( row, col );
        Value value = cell.getFormattedValue();
        if ( value != null )
        {
            text = value.getText( );
        }
        return text;
    }

    /**
     * Subtotals are off when the level has no aggregation header, or when it has one but no
     * aggregation measures. Otherwise an automatic subtotal is shown at the bottom of each group.
     * getSelectionFlags later reads these subtotal types to target subtotal cells.
     */
    protected static void setSubtotal( PivotField field, LevelViewHandle lv )
    {
        if ( lv.getAggregationHeader( ) == null )
        {
            field.setLayoutSubtotalLocation( SubtotalLocationType.off );
        }
        else
        {
            List<MeasureViewHandle> measureViews = lv.getAggregationMeasures( );
            if ( measureViews.isEmpty( ) )
            {
                field.setLayoutSubtotalLocation( SubtotalLocationType.off );
                return;
            }

            field.setSubtotal( SubtotalType.automatic, true );
            field.setLayoutSubtotalLocation( SubtotalLocationType.atBottom );
        }
    }

    /**
     * Reads the measure's aggregation function name and converts it. A name not in the table below
     * gives sum.
     */
    private static ConsolidationFunction findMeasureFunction( MeasureViewHandle mv )
        throws BirtException
    {
        return convertTotalAggregation( findMeasureFunctionName( mv ) );
    }

    /**
     * Exact, case-sensitive names: "AVE" gives average and "VARIANCE" gives var. A null name, and
     * any other name such as "avg" or one not listed, gives sum.
     */
    private static ConsolidationFunction convertTotalAggregation( String func )
        throws AdapterException
    {
        ConsolidationFunction targetFunc = ConsolidationFunction.sum;
        if ( func == null )
        {
            return targetFunc;
        }
        else if ( "SUM".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.sum;
        }
        else if ( "COUNT".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.count;
        }
        else if ( "AVE".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.average;
        }
        else if ( "MAX".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.max;
        }
        else if ( "MIN".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.min;
        }
        else if ( "STDDEV".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.stdDev;
        }
        else if ( "VARIANCE".equals( func ) ) { //$NON-NLS-1$

            targetFunc = ConsolidationFunction.var;
        }
        return targetFunc;
    }

    private static void validateMeasureDirection( CrosstabReportItemHandle crosstab,
        PivotTable pivotTable )
    {
        // Only "vertical" moves the data pseudo field to the rows. Any other direction, including
        // null, leaves it where the table put it. Nothing happens when the table has no data
        // pseudo field.
        String measureDirection = crosstab.getMeasureDirection( );
        PivotField dataPivotField = pivotTable.getDataPivotField( );
        if ( dataPivotField != null )
        {
            if ( "vertical".equals( measureDirection ) )
            {
                dataPivotField.setOrientation( PivotFieldOrientation.rowField );
            }
        }
    }

    /**
     * Adds pivot formats in a fixed order: the whole table, the origin header, the Values button,
     * measures, row levels, column levels, subtotal and grand-total crossings, the grand-total
     * corner, and finally the outer table borders. The whole-table format skips borders, so the
     * outer edges come only from the last format.
     */
    private static void processStyles( Workbook book,
        CrosstabReportItemHandle crosstab, ITableContent tableContent,
        PivotTable pivotTable, Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache,
        Map<PivotField, LevelViewHandle> rowMapping,
        Map<PivotField, LevelViewHandle> colMapping,
        Map<PivotField, MeasureViewHandle> dataMapping,
        ULocale locale, Range range )
        throws BirtException
    {
        PivotFormats pivotFormats = pivotTable.getFormats( );

        // Apply style for table.
        PivotFormat format = pivotFormats.addFormat( ( (String) null ),
            ( (String[]) null ), EnumSet.of(
                SelectionFlags.all, SelectionFlags.dataAndLabel ) );
        // The table's computed style is used both for the whole table and for the Values button.
        IStyle tableStyle = tableContent.getComputedStyle( );
        // TODO No number format for a whole table.
        applyStyle( format, tableStyle, true, null, locale );

        // The crosstab header cell's cached style goes to the origin area. With no cached style,
        // no origin format is added.
        IStyle cellStyle = cellStyleCache.get( crosstab.getHeader( ) );
        if ( cellStyle != null )
        {
            format = pivotFormats.addFormat( ( (String) null ),
                ( (String[]) null ), EnumSet.of( SelectionFlags.origin ) );
            applyStyle( format, cellStyle, false, null, locale );
        }

        // The Values button exists only with more than one data field, so its format is added only
        // then.
        if ( pivotTable.getDataFields( ).getCount( ) > 1 )
        {
            format = pivotFormats.addFormat( VALUES_FIELD_NAME,
                ( (String[]) null ), EnumSet.of( SelectionFlags.button ) );
            applyStyle( format, tableStyle, true, null, locale );

            // TODO apply borders style once measure direction is
            // vertical.
        }

        // needDefaultSubtotal decides whether measure formats also target default subtotal cells
        // when there are several data fields.
        processMeasureStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            dataMapping,
            needDefaultSubtotal( rowMapping, colMapping ),
            locale );
        processAxisStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            rowMapping,
            dataMapping,
            locale,
            true );
        processAxisStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            colMapping,
            dataMapping,
            locale,
            false );
        processSubGrandIntersectionStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            rowMapping,
            dataMapping,
            locale,
            true );
        processSubGrandIntersectionStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            colMapping,
            dataMapping,
            locale,
            false );
        processGrandIntersectionStyles( pivotFormats,
            crosstab,
            cellStyleCache,
            dataStyleCache,
            pivotTable,
            colMapping,
            dataMapping,
            locale );

        // A second whole-table format carries only the top, bottom, left and right borders from
        // the table style, never the inside edges.
        format = pivotFormats.addFormat( ( (String) null ),
            ( (String[]) null ),
            EnumSet.of( SelectionFlags.all, SelectionFlags.dataAndLabel ) );
        applyTableBorderStyles( format, tableStyle );

        // TODO apply formatter style if it's rich text content

        // TODO change style for the last column/row,
        // like total may need a different style from others.

        // TODO Any style for the selected lines??
    }

    /**
     * Set style for crosstab's intersection area, it's the intersection area
     * between sub-level aggregation cell and grand total cell.
     */
    private static void processSubGrandIntersectionStyles(
            PivotFormats pivotFormats,
            CrosstabReportItemHandle crosstab,
            Map<CrosstabCellHandle, IStyle> cellStyleCache,
            Map<DataItemHandle, IStyle> dataStyleCache, PivotTable pivotTable,
            Map<PivotField, LevelViewHandle> mapping,
            Map<PivotField, MeasureViewHandle> dataMapping, ULocale locale,
            boolean isRow ) throws BirtException
    {
        // For each field whose level has an aggregation header and measures, styles the cells
        // where that level's subtotal meets the other axis's grand total. The style comes from the
        // first aggregation measure's matching aggregation cell.
        PivotFields fields = isRow ? pivotTable.getRowFields( ) : pivotTable.getColumnFields( );
        if ( fields != null )
        {
            for ( int i = 0; i < fields.getCount( ); i++ )
            {
                PivotField fd = fields.get( i );
                LevelViewHandle levelView = mapping.get( fd );
                if ( levelView != null && levelView.getAggregationHeader( ) != null )
                {
                    // TODO Apply style for default subtotal field labels?
                    List aggregationMeasures = levelView.getAggregationMeasures( );
                    if ( !aggregationMeasures.isEmpty( ) )
                    {
                        // Only the first aggregation measure's cell is used, even when the level
                        // aggregates several measures.
                        MeasureViewHandle measureView = (MeasureViewHandle) aggregationMeasures.get( 0 );
                        String dataType = measureView.getDataType( );
                        AggregationCellHandle grandCell = getLevelSubGrandIntersectionCell( measureView,
                            levelView, pivotTable, isRow );
                        IStyle cellStyle = cellStyleCache.get( grandCell );
                        if ( cellStyle != null )
                        {
                            // A row field uses grandColumn and a column field uses grandRow, since
                            // the crossing lies on the other axis's grand total.
                            SelectionFlags flag = isRow ? SelectionFlags.grandColumn
                                    : SelectionFlags.grandRow;
                            PivotFormat pivotFormat = pivotFormats.addFormat( fd.getName( ),
                                null,
                                getSelectionFlags( fd, flag ) );
                            applyStyleWithNumberFormat( pivotFormat,
                                cellStyle,
                                false,
                                new DataStyle( cellStyle, dataType ),
                                locale );
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the <code>AggregationCellHandle</code> through measure handle and level handle.
     *
     * NOTE: Null means default sub-total level.
     */
    private static AggregationCellHandle getLevelSubGrandIntersectionCell(
            MeasureViewHandle measureView, LevelViewHandle levelView,
            PivotTable pivotTable, boolean isRow )
    {
        // Looks at the opposite axis. When its only field is the Values pseudo field, returns null
        // and no cell is looked up.
        PivotFields fields = isRow ? pivotTable.getColumnFields( ) : pivotTable.getRowFields( );
        // Don't deal with label when it's one level and it's values dimension.
        if ( fields.getCount( ) == 1
                && fields.get( 0 ).isValues( ) )
        {
            return null;
        }
        // Only the level name on the field's own axis is given. Both dimension names and the other
        // axis's level stay null.
        String rowDimension = null;
        String rowLevel = null;
        String colDimension = null;
        String colLevel = null;
        if ( isRow )
        {
            rowLevel = levelView.getCubeLevelName( );
        }
        else
        {
            colLevel = levelView.getCubeLevelName( );
        }

        return measureView.getAggregationCell( rowDimension,
            rowLevel,
            colDimension,
            colLevel );
    }

    private static void processGrandIntersectionStyles(
        PivotFormats pivotFormats, CrosstabReportItemHandle crosstab,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache, PivotTable pivotTable,
        Map<PivotField, LevelViewHandle> colMapping,
        Map<PivotField, MeasureViewHandle> dataMapping, ULocale locale )
    {
        // Apply style for grand intersection cell
        if ( pivotTable.getRowGrand( ) && pivotTable.getColumnGrand( ) )
        {
            // Measure 0 exists here: both grand flags can only be true when hasMeasures was true
            // in generatePivotTable. Its all-null aggregation cell gives the style for the corner
            // where the row and column grand totals meet.
            MeasureViewHandle measureView = crosstab.getMeasure( 0 );
            AggregationCellHandle cell = measureView.getAggregationCell( null,
                null,
                null,
                null );
            if ( cell != null )
            {
                IStyle style = cellStyleCache.get( cell );
                if ( style != null )
                {
                    String dataType = measureView.getDataType( );
                    PivotFormat format = pivotFormats.addFormat( ( (String) null ),
                        ( (String[]) null ),
                        EnumSet.of( SelectionFlags.grandColumn,
                            SelectionFlags.grandRow ) );
                    applyStyleWithNumberFormat( format,
                        style,
                        false,
                        new DataStyle( style, dataType ),
                        locale );
                }
            }
        }
    }

    /**
     * True when any mapped level on either axis has aggregation measures, or when either axis has
     * no mapped levels at all. Example: two row levels without aggregation measures and no column
     * levels give true through the final check. One such row level and one such column level give
     * false.
     */
    private static boolean needDefaultSubtotal(
        Map<PivotField, LevelViewHandle> rowMapping,
        Map<PivotField, LevelViewHandle> colMapping )
    {
        Collection<LevelViewHandle> rowLevels = rowMapping.values( );
        for ( LevelViewHandle lv : rowLevels )
        {
            if ( !lv.getAggregationMeasures( ).isEmpty( ) )
            {
                return true;
            }
        }

        Collection<LevelViewHandle> colLevels = colMapping.values( );
        for ( LevelViewHandle lv : colLevels )
        {
            if ( !lv.getAggregationMeasures( ).isEmpty( ) )
            {
                return true;
            }
        }

        return ( rowLevels.size( ) == 0 || colLevels.size( ) == 0 );
    }

    /**
     * Apply borders style for a whole table, each edge separately
     * (width, style and color properties of top, bottom, left, right).
     */
    private static void applyTableBorderStyles( PivotFormat format,
        IStyle tableStyle )
    {
        // Each edge is set on its own border only, with no inside edges, unlike applyStyle. The
        // boolean results are not used.
        setBorder( tableStyle,
            format,
            IStyle.STYLE_BORDER_TOP_WIDTH,
            IStyle.STYLE_BORDER_TOP_STYLE,
            IStyle.STYLE_BORDER_TOP_COLOR,
            BordersIndex.top );
        setBorder( tableStyle,
            format,
            IStyle.STYLE_BORDER_BOTTOM_WIDTH,
            IStyle.STYLE_BORDER_BOTTOM_STYLE,
            IStyle.STYLE_BORDER_BOTTOM_COLOR,
            BordersIndex.bottom );
        setBorder( tableStyle,
            format,
            IStyle.STYLE_BORDER_LEFT_WIDTH,
            IStyle.STYLE_BORDER_LEFT_STYLE,
            IStyle.STYLE_BORDER_LEFT_COLOR,
            BordersIndex.left );
        setBorder( tableStyle,
            format,
            IStyle.STYLE_BORDER_RIGHT_WIDTH,
            IStyle.STYLE_BORDER_RIGHT_STYLE,
            IStyle.STYLE_BORDER_RIGHT_COLOR,
            BordersIndex.right );

        // TODO support vertical horizontal border
    }

    /**
     * Styles one axis. For each mapped field it styles the level's labels and button, then the
     * subtotal labels from the aggregation header, then each aggregation measure's subtotal data.
     * It styles that level's crossing with the other axis's grand total, and last the axis
     * grand-total label. Fields with no level in the map get no level-specific formats.
     */
    private static void processAxisStyles( PivotFormats pivotFormats,
        CrosstabReportItemHandle crosstab,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache, PivotTable pivotTable,
        Map<PivotField, LevelViewHandle> mapping,
        Map<PivotField, MeasureViewHandle> dataMapping, ULocale locale,
        boolean isRow )
        throws BirtException
    {
        PivotFields fields = isRow
            ? pivotTable.getRowFields( ) : pivotTable.getColumnFields( );

        // With a single data field there is no Values item to narrow a subtotal format to.
        boolean oneDataField = pivotTable.getDataFields( ).getCount( ) == 1;

        // Set up style for row/column field.
        if ( fields != null )
        {
            // The crosstab axis constant for this side, used for the grand-total lookups below.
            int axis = isRow ? ICrosstabConstants.ROW_AXIS_TYPE : ICrosstabConstants.COLUMN_AXIS_TYPE;
            for ( int i = 0; i < fields.getCount( ); i++ )
            {
                PivotField fd = fields.get( i );
                LevelViewHandle levelView = mapping.get( fd );
                if ( levelView != null )
                {
                    CrosstabCellHandle ch = levelView.getCell( );

                    IStyle cellStyle = cellStyleCache.get( ch );
                    if ( cellStyle != null )
                    {
                        // Apply data formatter style if it's DataItemHandle and
                        // it's predefined type.
                        DataStyle formatterStyle = getFirstDataFormatterStyle( crosstab,
                            ch.getContents( ),
                            dataStyleCache );

                        // Level might contain label: style and filter/sort on it.
                        PivotFormat pivotFormat = pivotFormats.addFormat( fd.getName( ),
                            null,
                            EnumSet.of( SelectionFlags.parentAndChildren,
                                SelectionFlags.label ) );
                        applyStyleWithNumberFormat( pivotFormat,
                            cellStyle,
                            false,
                            formatterStyle,
                            locale );

                        // Level might contain button: style and filter/sort on it.
                        pivotFormat = pivotFormats.addFormat( fd.getName( ),
                            null,
                            EnumSet.of( SelectionFlags.button ) );
                        // The button format gets the same cell style but a null formatter style,
                        // so getNumberFormat returns null and the button's number format is
                        // cleared.
                        applyStyleWithNumberFormat( pivotFormat,
                            cellStyle,
                            false,
                            null,
                            locale );
                    }

                    if ( levelView.getAggregationHeader( ) != null )
                    {
                        cellStyle = cellStyleCache.get( levelView.getAggregationHeader( ) );
                        if ( cellStyle != null )
                        {
                            // Subtotal labels are selected through the field's subtotal flags plus
                            // label, so they match the subtotals that setSubtotal configured.
                            PivotFormat pivotFormat = pivotFormats.addFormat( fd.getName( ),
                                null,
                                getSelectionFlags( fd, SelectionFlags.label ) );
                            applyStyle( pivotFormat,
                                cellStyle,
                                false,
                                null,
                                locale );
                        }

                        List aggregationMeasures = levelView.getAggregationMeasures( );

                        if ( !aggregationMeasures.isEmpty( ) )
                        {
                            for ( Object aggregationMeasure : aggregationMeasures )
                            {
                                MeasureViewHandle measureView = (MeasureViewHandle) aggregationMeasure;

                                // The false argument looks up the level's own subtotal cell for
                                // this measure. The grand-total styling below passes true for the
                                // grand-total cell.
                                AggregationCellHandle measureCell = getAggregationCell( measureView,
                                    levelView,
                                    false );
                                cellStyle = cellStyleCache.get( measureCell );
                                String dataType = measureView.getDataType( );

                                if ( cellStyle != null )
                                {
                                    PivotFormat pivotFormat = pivotFormats.addFormat( fd.getName( ),
                                        null,
                                        getSelectionFlags( fd,
                                            SelectionFlags.data ) );
                                    // With several data fields, a reference to the Values item of
                                    // the data field mapped to this measure narrows the format to
                                    // that measure's subtotals. Matching uses equals on the mapped
                                    // measure, and only the first matching data field gets a
                                    // reference.
                                    if ( !oneDataField )
                                    {
                                        PivotFields dataFields = pivotTable.getDataFields( );
                                        for ( int j = 0; j < dataFields.getCount( ); j++ )
                                        {
                                            PivotField dataField = dataFields.get( j );
                                            // Find the correct data object
                                            if ( measureView.equals( dataMapping.get( dataField ) ) )
                                            {
                                                // TODO Check console alerts on
                                                // row Sum of ?? label
                                                pivotFormat.addReference( VALUES_FIELD_NAME,
                                                    new String[]{dataField.getName( )},
                                                    getSelectionFlags( fd,
                                                        SelectionFlags.data ) );
                                                break;
                                            }
                                        }
                                    }
                                    // The number format is derived from the subtotal cell's own
                                    // style and the measure's data type, not from a data item
                                    // inside the cell.
                                    applyStyleWithNumberFormat( pivotFormat,
                                        cellStyle,
                                        false,
                                        new DataStyle( cellStyle, dataType ),
                                        locale );
                                }
                            }
                        }
                    }

                    // Called for every mapped level, whether or not the level has an aggregation
                    // header.
                    applyGrandTotalStyles( pivotFormats,
                        crosstab,
                        cellStyleCache,
                        dataStyleCache,
                        pivotTable,
                        dataMapping,
                        locale,
                        isRow,
                        levelView,
                        axis );
                }
            }

            // The axis grand-total label is styled once per axis, after all fields. It is skipped
            // when the axis has no grand total or no cached style.
            CrosstabViewHandle view = crosstab.getCrosstabView( axis );
            if ( view != null && view.getGrandTotal( ) != null )
            {
                // Set up style for grand total label exclude data field cases.
                IStyle cellStyle = cellStyleCache.get( view.getGrandTotal( ) );
                if ( cellStyle != null )
                {
                    // The row axis uses grandRow and the column axis uses grandColumn.
                    // This is the opposite of the flag used in processSubGrandIntersectionStyles.
                    SelectionFlags grand = isRow ? SelectionFlags.grandRow
                        : SelectionFlags.grandColumn;
                    PivotFormat pivotFormat = pivotFormats.addFormat( (String) null,
                        ( (String[]) null ),
                        EnumSet.of( grand, SelectionFlags.label ) );
                        applyStyle( pivotFormat, cellStyle, false, null, locale );
                }
            }
        }
    }

    /**
     * Picks how to style a level's crossing with the grand total of the other axis. When the other
     * axis holds only the Values pseudo field, each data field is styled through its Values item.
     * Otherwise the axis's aggregation measures are matched to data fields.
     */
    private static void applyGrandTotalStyles( PivotFormats pivotFormats,
        CrosstabReportItemHandle crosstab,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache, PivotTable pivotTable,
        Map<PivotField, MeasureViewHandle> dataMapping, ULocale locale,
        boolean isRow, LevelViewHandle levelView, int axis )
    {
        // The opposite axis's fields decide the branch. The grand flag, however, depends on this
        // axis: grandRow for a row level and grandColumn for a column level.
        PivotFields fields = isRow ? pivotTable.getColumnFields( ) : pivotTable.getRowFields( );
        SelectionFlags grand = isRow ? SelectionFlags.grandRow
            : SelectionFlags.grandColumn;
        if ( fields != null )
        {
            if ( fields.getCount( ) == 1 && fields.get( 0 ).isValues( ) )
            {
                applyValuesGrandTotalStyles( pivotFormats,
                    cellStyleCache,
                    pivotTable,
                    dataMapping,
                    locale,
                    levelView,
                    grand );
            }
            else
            {
                applyGrandTotalStyles( pivotFormats,
                    crosstab,
                    dataMapping,
                    cellStyleCache,
                    dataStyleCache,
                    locale,
                    levelView,
                    axis,
                    grand );
            }
        }
    }

    /**
     * Styles grand-total cells for each aggregation measure on the axis that has a data field.
     * dataMapping is scanned in full for each measure, so a measure mapped to several data fields
     * gets one format per field.
     */
    private static void applyGrandTotalStyles( PivotFormats pivotFormats,
        CrosstabReportItemHandle crosstab,
        Map<PivotField, MeasureViewHandle> dataMapping,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache, ULocale locale,
        LevelViewHandle levelView, int axis, SelectionFlags grand )
    {
        List measures = crosstab.getAggregationMeasures( axis );

        boolean oneField = dataMapping.size( ) == 1;
        boolean verticalMeasure = "vertical".equals( crosstab.getMeasureDirection( ) );

        // Set up style for grand total label with data field cases.
        for ( int j = 0; j < measures.size( ); j++ )
        {
            MeasureViewHandle measureView = (MeasureViewHandle) measures.get( j );
            for ( Map.Entry<PivotField, MeasureViewHandle> entry : dataMapping.entrySet( ) )
            {
                if ( entry.getValue( ).equals( measureView ) )
                {
                    PivotField dataField = entry.getKey( );

                    // Handle the measure grand total item.
                    AggregationCellHandle grandTotalCell = getAggregationCell( measureView,
                        levelView,
                        true );

                    IStyle grandTotalStyle = cellStyleCache.get( grandTotalCell );
                    if ( grandTotalStyle != null )
                    {
                        // With one data field no Values item is named, so the format covers the
                        // grand total as a whole.
                        String fieldName = oneField ? null : VALUES_FIELD_NAME;
                        String[] items = oneField
                            ? null : new String[]{dataField.getName( )};

                        EnumSet<SelectionFlags> flags;
                        // With several data fields, the grand total along the
                        // measure direction selects the normal area instead of
                        // the data area.
                        if ( oneField
                                || ( !( verticalMeasure && SelectionFlags.grandColumn.equals( grand ) ) )
                                && !( !verticalMeasure && SelectionFlags.grandRow.equals( grand ) ) )
                        {
                            flags = EnumSet.of( grand,
                                SelectionFlags.data );
                        }
                        else
                        {
                            flags = EnumSet.of( grand,
                                SelectionFlags.normal );
                        }
                        PivotFormat pivotFormat = pivotFormats.addFormat( fieldName,
                            items,
                            flags );
                        // A data item inside the grand-total cell takes priority for the number
                        // format. Without one, the cell style is used together with the measure's
                        // data type.
                        DataStyle dataStyle = getFirstDataFormatterStyle( crosstab,
                                    grandTotalCell.getContents( ),
                                    dataStyleCache );
                        if ( dataStyle == null )
                        {
                            dataStyle = new DataStyle( grandTotalStyle,
                                    measureView.getDataType( ) );
                        }
                        applyStyleWithNumberFormat( pivotFormat,
                            grandTotalStyle,
                            false,
                            dataStyle,
                            locale );
                    }
                }
            }
        }
    }

    /**
     * Used when the other axis holds only the Values field. Each data field whose measure's
     * grand-total cell has a cached style gets a format on its Values item, selected with the
     * grand flag and defaultSubtotal.
     */
    private static void applyValuesGrandTotalStyles(
        PivotFormats pivotFormats,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        PivotTable pivotTable,
        Map<PivotField, MeasureViewHandle> dataMapping, ULocale locale,
        LevelViewHandle levelView, SelectionFlags grand )
    {
        // Set up style for grand total label with data field cases.
        PivotFields dataFields = pivotTable.getDataFields( );
        for ( int i = 0; i < dataFields.getCount( ); i++ )
        {
            PivotField field = dataFields.get( i );
            MeasureViewHandle measureView = dataMapping.get( field );
            AggregationCellHandle grandTotalCell = getAggregationCell( measureView,
                levelView,
                true );
            IStyle grandTotalStyle = cellStyleCache.get( grandTotalCell );
            if ( grandTotalStyle != null )
            {
                PivotFormat pivotFormat = pivotFormats.addFormat( VALUES_FIELD_NAME,
                    new String[]{field.getName( )},
                    EnumSet.of( grand,
                        SelectionFlags.defaultSubtotal ) );
                applyStyleWithNumberFormat( pivotFormat,
                    grandTotalStyle,
                    false,
                    new DataStyle( grandTotalStyle,
                        measureView.getDataType( ) ),
                    locale );
            }
        }
    }

    /**
     * Maps each subtotal type to the flag that selects its subtotal cells. countNums maps to
     * countASubtotal. Any type not listed, such as automatic, maps to defaultSubtotal.
     */
    private static SelectionFlags getSelectionFlag( SubtotalType subtotal )
    {
        switch ( subtotal )
        {
            case sum :
                return SelectionFlags.sumSubtotal;
            case count :
                return SelectionFlags.countSubtotal;
            case countNums :
                return SelectionFlags.countASubtotal;
            case average :
                return SelectionFlags.avgSubtotal;
            case min :
                return SelectionFlags.minSubtotal;
            case max :
                return SelectionFlags.maxSubtotal;
            case stdDev :
                return SelectionFlags.stdDevSubtotal;
            case stdDevp :
                return SelectionFlags.stdDevPSubtotal;
            case var :
                return SelectionFlags.varSubtotal;
            case varp :
                return SelectionFlags.varPSubtotal;
            default :
                return SelectionFlags.defaultSubtotal;
        }
    }

    /**
     * Builds the flags for a field's subtotal cells plus one extra flag. Example: a field whose
     * only subtotal is automatic gives defaultSubtotal and the extra flag. Repeated subtotal types
     * collapse into one flag in the set.
     */
    private static EnumSet<SelectionFlags> getSelectionFlags( PivotField fd,
        SelectionFlags otherFlag )
    {
        List<SelectionFlags> flags = new LinkedList<SelectionFlags>( );
        // Subtotal types are read only from PivotFieldImpl fields. Any other field type falls back
        // to defaultSubtotal.
        if ( fd instanceof PivotFieldImpl )
        {
            ArrayList<SubtotalType> subtotals = ( (PivotFieldImpl) fd ).getSubtotals( );

            for ( SubtotalType s : subtotals )
            {
                flags.add( getSelectionFlag( s ) );
            }
        }

        // If no custom subtotals are set, use the default one.
        if ( flags.isEmpty( ) )
        {
            flags.add( SelectionFlags.defaultSubtotal );
        }

        EnumSet<SelectionFlags> result = EnumSet.copyOf( flags );
        result.add( otherFlag );

        return result;
    }

    /**
     * For each data field with a mapped measure, styles the data cells from the measure's cell and
     * the labels from the measure's header. With one data field, the formats select everything of
     * that kind. With several, each format is narrowed to the field's Values item.
     */
    private static void processMeasureStyles( PivotFormats pivotFormats,
        CrosstabReportItemHandle crosstab,
        Map<CrosstabCellHandle, IStyle> cellStyleCache,
        Map<DataItemHandle, IStyle> dataStyleCache, PivotTable pivotTable,
        Map<PivotField, MeasureViewHandle> mapping,
        boolean needDefaultSubtotal, ULocale locale )
        throws BirtException
    {
        PivotFields fields = pivotTable.getDataFields( );
        if ( fields != null )
        {
            int count = fields.getCount( );
            for ( int i = 0; i < count; i++ )
            {
                PivotField field = fields.get( i );
                MeasureViewHandle measureView = mapping.get( field );

                if ( measureView != null )
                {
                    boolean oneField = count == 1;
                    String name = oneField ? null : VALUES_FIELD_NAME;
                    String[] fieldNames = oneField
                        ? null : new String[]{field.getName( )};

                    EnumSet<SelectionFlags> detailSelectionFlags = EnumSet.of( SelectionFlags.data,
                        SelectionFlags.normal );
                    // A single data field adds all to the selection. Several fields add
                    // defaultSubtotal only when needDefaultSubtotal is true, so that subtotal
                    // cells take the measure style as well.
                    if ( oneField )
                    {
                        detailSelectionFlags.add( SelectionFlags.all );
                    }
                    else if ( needDefaultSubtotal )
                    {
                        detailSelectionFlags.add( SelectionFlags.defaultSubtotal );
                    }

                    applyFieldStyle( crosstab,
                        pivotFormats,
                        cellStyleCache,
                        dataStyleCache,
                        locale,
                        name,
                        fieldNames,
                        measureView.getCell( ),
                        detailSelectionFlags );

                    EnumSet<SelectionFlags> labelSelectionFlags = EnumSet.of( SelectionFlags.label );
                    if ( oneField )
                    {
                        labelSelectionFlags.add( SelectionFlags.all );
                    }
                    else if ( needDefaultSubtotal )
                    {
                        labelSelectionFlags.add( SelectionFlags.defaultSubtotal );
                    }

                    applyFieldStyle( crosstab,
                        pivotFormats,
                        cellStyleCache,
                        dataStyleCache,
                        locale,
                        name,
                        fieldNames,
                        measureView.getHeader( ),
                        labelSelectionFlags );
                }
            }
        }
    }

    /**
     * Adds a format only when the cell is non-null and has a cached style. The number format comes
     * from the first data item in the cell's contents.
     */
    public static void applyFieldStyle( CrosstabReportItemHandle crosstab,
            PivotFormats pivotFormats,
            Map<CrosstabCellHandle, IStyle> cellStyleCache,
            Map<DataItemHandle, IStyle> dataStyleCache, ULocale locale,
            String name, String[] fields, CrosstabCellHandle cell,
            EnumSet<SelectionFlags> selectionflag )
    {
        if ( cell != null )
        {
            IStyle style = cellStyleCache.get( cell );
            if ( style != null )
            {
                // Apply data formatter style if it's DataItemHandle and it's
                // predefined type.
                DataStyle formatterStyle = getFirstDataFormatterStyle( crosstab,
                        cell.getContents( ),
                        dataStyleCache );
                PivotFormat pivotFormat = pivotFormats.addFormat( name,
                        fields,
                        selectionflag );
                applyStyleWithNumberFormat( pivotFormat,
                        style,
                        false,
                        formatterStyle,
                        locale );
            }
        }
    }

    /**
     * Copies a computed style onto a pivot format. It sets background, alignment, font, underline
     * and strike-through, and also borders unless ignoreBorder is set. Each property is set only
     * when the style yields a usable value, so unmatched values leave the format's defaults.
     * Italic and bold are only ever turned on, never off.
     */
    private static void applyStyle( PivotFormat format,
        IStyle preprocessedStyle, boolean ignoreBorder,
        DataStyle formatterStyle, ULocale locale )
    {
        // getColor returns null when the value can't be read as a color. The fill is then left
        // untouched.
        Color backColor = getColor( preprocessedStyle.getProperty( IStyle.STYLE_BACKGROUND_COLOR ) );
        if ( backColor != null )
        {
            Interior interior = format.getInterior( );
            interior.setColor( backColor );
            interior.setPatternColor( backColor );
            interior.setPattern( Pattern.solid );
        }

        HAlign halign = null;
        // The formatter style's alignment wins when it resolves. Example: formatter text-align
        // "right" with cell "left" gives right. An unknown or null formatter value falls back to
        // the cell's alignment.
        if ( formatterStyle != null && formatterStyle.style != null )
        {
            halign = getHorizontalAlignment( formatterStyle.style.getTextAlign( ) );
        }
        if ( halign != null )
        {
            format.setHorizontalAlignment( halign );
        }
        else
        {
            halign = getHorizontalAlignment( preprocessedStyle.getTextAlign( ) );
            if ( halign != null )
            {
                format.setHorizontalAlignment( halign );
            }
        }

        VAlign valign = null;
        if ( formatterStyle != null && formatterStyle.style != null )
        {
            valign = getVerticalAlignment( formatterStyle.style.getVerticalAlign( ) );
        }
        if ( valign != null )
        {
            format.setVerticalAlignment( valign );
        }
        else
        {
            valign = getVerticalAlignment( preprocessedStyle.getVerticalAlign( ) );
            if ( valign != null )
            {
                format.setVerticalAlignment( valign );
            }
        }

        // If it can't get valid name, don't change the default setting.
        String fontName = preprocessedStyle.getFontFamily( );
        // The font object is fetched even when the family is null, because color, size and flags
        // below are set on it too.
        Font font = format.getFont( );
        if ( fontName != null )
        {
            String mappedFont = fontMapping.get( fontName );
            font.setName( mappedFont != null ? mappedFont : fontName );
        }

        Color fontColor = getColor( preprocessedStyle.getProperty( IStyle.STYLE_COLOR ) );
        if ( fontColor != null )
        {
            font.setColor( fontColor );
        }

        // If it can't convert font size, don't change the default setting.
        float fontSize = StyleBuilder.convertFontSize( preprocessedStyle.getProperty( IStyle.STYLE_FONT_SIZE ) );
        // A size of 0 means the size could not be converted, so the default size is kept.
        if ( fontSize != 0 )
        {
            font.setSize( fontSize );
        }

        String ftStyle = preprocessedStyle.getFontStyle( );
        if ( "italic".equalsIgnoreCase( ftStyle ) )
        {
            font.setItalic( true );
        }

        String ftWeight = preprocessedStyle.getFontWeight( );
        if ( "bold".equalsIgnoreCase( ftWeight ) )
        {
            font.setBold( true );
        }

        String txUnderline = preprocessedStyle.getTextUnderline( );
        // Underline and line-through match exact lowercase values, while italic and bold match in
        // any case.
        if ( "underline".equals( txUnderline ) )
        {
            font.setUnderline( UnderlineStyle.single );
        }

        String txLineThrough = preprocessedStyle.getTextLineThrough( );
        if ( "line-through".equals( txLineThrough ) )
        {
            font.setStrikeThrough( true );
        }

        if ( !ignoreBorder )
        {
            // Each outer edge is also applied to the inside edge on the same axis. Bottom runs
            // after top, so when both resolve, the inside horizontal lines take the bottom border.
            // Right likewise overrides left on the inside vertical lines.
            setBorder( preprocessedStyle,
                format,
                IStyle.STYLE_BORDER_TOP_WIDTH,
                IStyle.STYLE_BORDER_TOP_STYLE,
                IStyle.STYLE_BORDER_TOP_COLOR,
                BordersIndex.top,
                BordersIndex.insideHorizontal );
            setBorder( preprocessedStyle,
                format,
                IStyle.STYLE_BORDER_BOTTOM_WIDTH,
                IStyle.STYLE_BORDER_BOTTOM_STYLE,
                IStyle.STYLE_BORDER_BOTTOM_COLOR,
                BordersIndex.bottom,
                BordersIndex.insideHorizontal );
            setBorder( preprocessedStyle,
                format,
                IStyle.STYLE_BORDER_LEFT_WIDTH,
                IStyle.STYLE_BORDER_LEFT_STYLE,
                IStyle.STYLE_BORDER_LEFT_COLOR,
                BordersIndex.left,
                BordersIndex.insideVertical );
            setBorder( preprocessedStyle,
                format,
                IStyle.STYLE_BORDER_RIGHT_WIDTH,
                IStyle.STYLE_BORDER_RIGHT_STYLE,
                IStyle.STYLE_BORDER_RIGHT_COLOR,
                BordersIndex.right,
                BordersIndex.insideVertical );
        }
    }

    public static void applyStyleWithNumberFormat( PivotFormat format,
        IStyle preprocessedStyle, boolean ignoreBorder,
        DataStyle formatterStyle, ULocale locale )
    {
        // Sets the number format after the style, and always: a null result from getNumberFormat
        // is passed on too, replacing any number format the format already had.
        applyStyle( format,
            preprocessedStyle,
            ignoreBorder,
            formatterStyle,
            locale );

        String formatString = getNumberFormat( formatterStyle, locale );
        format.setNumberFormat( formatString );
    }

    /**
     * Derives a spreadsheet number format from a data style and its data type. Numeric types use
     * the number format, and date-time, date and time use their date patterns. A null style or any
     * other type gives null, as does a pattern that comes out empty or as the text "null".
     */
    public static String getNumberFormat( DataStyle formatterStyle,
        ULocale locale )
    {
        String formatString = null;
        if ( formatterStyle != null )
        {
            String fmt = null;
            ULocale fmtLocale = locale;
            // Only these three data type names take the numeric path.
            if ( "integer".equals( formatterStyle.dataType )
                || "float".equals( formatterStyle.dataType )
                || "decimal".equals( formatterStyle.dataType ) )
            {
                fmt = formatterStyle.style.getNumberFormat( );
                DataFormatValue dataFormat = formatterStyle.style.getDataFormat( );
                // A number locale on the data format overrides the report locale for this
                // conversion.
                if ( dataFormat != null && dataFormat.getNumberLocale( ) != null )
                {
                    fmtLocale = new ULocale( dataFormat.getNumberLocale( ) );
                }
                // The pattern goes through NumberFormatter and then ExcelUtil, and each result
                // feeds the next step.
                fmt = new NumberFormatter( fmt, fmtLocale ).getFormatCode( );
                fmt = ExcelUtil.formatNumberPattern( fmt, fmtLocale );
                if ( fmt != null
                    && fmt.length( ) > 0
                    && !"null".equals( fmt ) )
                {
                    // Named formats are replaced by fixed patterns, compared in any case. Example:
                    // "Percent" gives "###0.00%".
                    if ( fmt.equalsIgnoreCase( "percent" ) )
                    {
                        formatString = "###0.00%";
                    }
                    else if ( fmt.equalsIgnoreCase( "scientific" ) )
                    {
                        formatString = "0.00E+00";
                    }
                    else if ( fmt.equalsIgnoreCase( "fixed" ) )
                    {
                        formatString = "###0.00";
                    }
                    else
                    {
                        formatString = fmt;
                    }
                }
            }
            else if ( "date-time".equals( formatterStyle.dataType ) )
            {
                fmt = formatterStyle.style.getDateTimeFormat( );
                DataFormatValue dataFormat = formatterStyle.style.getDataFormat( );
                // The date-time locale from the data format overrides the report locale, as for
                // numbers.
                if ( dataFormat != null && dataFormat.getDateTimeLocale( ) != null )
                {
                    fmtLocale = new ULocale( dataFormat.getDateTimeLocale( ) );
                }
                if ( fmt == null )
                {
                    // Fall back to the default format pattern.
                    fmt = "DateTimeUnformatted";
                }
                // The date pattern passes through DateFormatter, then three ExcelUtil and
                // DateTimeUtil conversions in this order, each feeding the next.
                fmt = new DateFormatter( fmt, fmtLocale ).getLocalizedFormatCode( );
                fmt = ExcelUtil.updateFormat(fmt);
                fmt = ExcelUtil.parse( null, fmt, fmtLocale );
                fmt = DateTimeUtil.formatDateTime( fmt, fmtLocale );
                if ( fmt != null
                    && fmt.length( ) > 0
                    && !"null".equals( fmt ) )
                {
                    formatString = fmt;
                }
            }
            else if ( "date".equals( formatterStyle.dataType ) )
            {
                // A date uses its date format, then the date-time format, and only if both are
                // null the "DateUnformatted" pattern.
                fmt = formatterStyle.style.getDateFormat( );
                if ( fmt == null )
                {
                    fmt = formatterStyle.style.getDateTimeFormat( );
                }
                DataFormatValue dataFormat = formatterStyle.style.getDataFormat( );
                if ( dataFormat != null && dataFormat.getDateTimeLocale( ) != null )
                {
                    fmtLocale = new ULocale( dataFormat.getDateTimeLocale( ) );
                }
                if ( fmt == null )
                {
                    fmt = "DateUnformatted";
                }
                fmt = new DateFormatter( fmt, fmtLocale ).getLocalizedFormatCode( );
                fmt = ExcelUtil.updateFormat(fmt);
                fmt = ExcelUtil.parse( null, fmt, fmtLocale );
                fmt = DateTimeUtil.formatDateTime( fmt, fmtLocale );
                if ( fmt != null
                    && fmt.length( ) > 0
                    && !"null".equals( fmt ) )
                {
                    formatString = fmt;
                }
            }
            else if ( "time".equals( formatterStyle.dataType ) )
            {
                // A time uses its time format, then the date-time format, and only if both are
                // null the "TimeUnformatted" pattern.
                fmt = formatterStyle.style.getTimeFormat( );
                if ( fmt == null )
                {
                    fmt = formatterStyle.style.getDateTimeFormat( );
                }
                DataFormatValue dataFormat = formatterStyle.style.getDataFormat( );
                if ( dataFormat != null && dataFormat.getDateTimeLocale( ) != null )
                {
                    fmtLocale = new ULocale( dataFormat.getDateTimeLocale( ) );
                }
                if ( fmt == null )
                {
                    fmt = "TimeUnformatted";
                }
                fmt = new DateFormatter( fmt, fmtLocale ).getLocalizedFormatCode( );
                fmt = ExcelUtil.updateFormat(fmt);
                fmt = ExcelUtil.parse( null, fmt, fmtLocale );
                fmt = DateTimeUtil.formatDateTime( fmt, fmtLocale );
                if ( fmt != null
                    && fmt.length( ) > 0
                    && !"null".equals( fmt ) )
                {
                    formatString = fmt;
                }
            }
        }
        return formatString;
    }

    /**
     * Set border style and color on the given borders.
     *
     * @return true if a border was set
     */
    public static boolean setBorder( IStyle preprocessedStyle, Format<?> format,
        int widthIndex, int styleIndex, int colorIndex, BordersIndex... borderIndices )
    {
        // Sets the same color and style on every listed border. Both the style, from width and
        // style, and the color must resolve; otherwise no border changes and false is returned.
        BorderStyle bdStyle = getBorderStyle( preprocessedStyle.getProperty( widthIndex ),
            preprocessedStyle.getProperty( styleIndex ) );
        if ( bdStyle != null )
        {
            Color bdColor = getColor( preprocessedStyle.getProperty( colorIndex ) );
            if ( bdColor != null )
            {
                for ( BordersIndex borderIndex : borderIndices )
                {
                    Border border = format.getBorders( )
                        .get( borderIndex );
                    border.setColor( bdColor );
                    border.setStyle( bdStyle );
                }
                return true;
            }
        }
        return false;
    }

    private static Color getColor( CSSValue colorValue )
    {
        // PropertyUtil converts the CSS value to an AWT color. Only red, green and blue are
        // copied, so alpha is dropped.
        java.awt.Color color = PropertyUtil.getColor( colorValue );
        if ( color == null )
        {
            return null;
        }
        return PackageFactory.createColor(
                color.getRed( ), color.getGreen( ), color.getBlue( ) );
    }

    private static HAlign getHorizontalAlignment( String align )
    {
        // Exact lowercase values only. Anything else, including null, gives null so that the
        // caller can fall back to another alignment.
        if ( "left".equals( align ) )
        {
            return HAlign.left;
        }
        else if ( "right".equals( align ) )
        {
            return HAlign.right;
        }
        else if ( "center".equals( align ) )
        {
            return HAlign.center;
        }
        else if ( "justify".equals( align ) )
        {
            return HAlign.justify;
        }
        return null;
    }

    private static VAlign getVerticalAlignment( String align )
    {
        if ( "top".equals( align ) )
        {
            return VAlign.top;
        }
        else if ( "bottom".equals( align ) )
        {
            return VAlign.bottom;
        }
        else if ( "middle".equals( align ) )
        {
            // CSS "middle" maps to center, the only vertical value whose name differs.
            return VAlign.center;
        }
        return null;
    }

    private static BorderStyle getBorderStyle( CSSValue borderWidth, CSSValue style )
    {
        // A null style value gives no border. The width is read only for solid, dashed and dotted.
        String borderStyle = ( style == null ) ? null : style.getCssText( );
        // Border weights: 1 thin, 2 medium, 3 thick
        if ( "solid".equals( borderStyle ) )
        {
            // A weight outside 1 to 3 matches no case and falls through to null. Example: dashed
            // with weight 2 gives mediumDashed, and dotted with weight 3 gives mediumDashDot.
            // Double ignores the width.
            int weight = getBorderWeight( borderWidth );
            switch ( weight )
            {
                case 1 :
                    return BorderStyle.thin;
                case 2 :
                    return BorderStyle.medium;
                case 3 :
                    return BorderStyle.thick;
            }
        }
        else if ( "dashed".equals( borderStyle ) )
        {
            int weight = getBorderWeight( borderWidth );
            switch ( weight )
            {
                case 1 :
                    return BorderStyle.dashed;
                case 2 :
                case 3 :
                    return BorderStyle.mediumDashed;
            }
        }
        else if ( "dotted".equals( borderStyle ) )
        {
            int weight = getBorderWeight( borderWidth );
            switch ( weight )
            {
                case 1 :
                    return BorderStyle.dotted;
                case 2 :
                case 3 :
                    return BorderStyle.mediumDashDot;
            }
        }
        else if ( "double".equals( borderStyle ) )
        {
            return BorderStyle.doubleLine;
        }
        return null;
    }

    /**
     * Update grand total labels
     * @param pivotTable
     * @param crosstab
     * @param handler
     * @param axisType ROW_AXIS_TYPE for the row grand total label, otherwise the column one
     */
    private static void processGrandTotalLabels( PivotTable pivotTable,
        CrosstabReportItemHandle crosstab, PivotTableHandler handler,
        int axisType )
    {
        // Called with the column axis when the row grand is on. That branch puts the handler's
        // column label into setColumnGrandTotalName, while the row axis branch sets the
        // grand-total name from the row label.
        ILabelContent labelContent = null;
        // The row axis takes the handler's row label as the grand total name. Any other value
        // takes the column label as the column grand total name. A missing label leaves the name
        // unchanged.
        if ( axisType == ICrosstabConstants.ROW_AXIS_TYPE )
        {
            labelContent = handler.getGrandTotalRowLabelContent( );
            if ( labelContent != null )
            {
                pivotTable.setGrandTotalName( labelContent.getText( ) );
            }
        }
        else
        {
            labelContent = handler.getGrandTotalColumnLabelContent( );
            if ( labelContent != null )
            {
                pivotTable.setColumnGrandTotalName( labelContent.getText( ) );
            }
        }
    }

}
