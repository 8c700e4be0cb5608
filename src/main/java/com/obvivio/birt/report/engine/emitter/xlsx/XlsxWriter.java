/*
 * Writes report output into an OpenXML workbook through the spreadsheet output API. start creates
 * the workbook and its first worksheet and copies the report's document properties. Each
 * startSheet variant then makes or reuses a worksheet and makes it current. Cell writers convert
 * one-based sheet data positions to zero-based cells, shifted by the inherited pivot-table row
 * offset, and then write values, formulas, merges, hyperlinks and styles. Pivot tables and charts
 * are handed to helper utilities. end must come last: it defines bookmark names, points bookmark
 * hyperlinks at them, saves the workbook to the context's stream, and closes both.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.birt.report.engine.emitter.xls.data.ResultSetView;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.util.CrosstabBindings;
import com.obvivio.birt.report.engine.emitter.xls.util.FormulaUtil;
import com.obvivio.birt.report.engine.emitter.xls.util.PivotTableHandler;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsEspreadsheetWriter;
import com.obvivio.birt.report.engine.emitter.xls.writer.XlsWriter;
import com.obvivio.spreadsheet.impl.output.Border;
import com.obvivio.spreadsheet.impl.output.BorderStyle;
import com.obvivio.spreadsheet.impl.output.Borders;
import com.obvivio.spreadsheet.impl.output.BordersIndex;
import com.obvivio.spreadsheet.impl.output.Cell;
import com.obvivio.spreadsheet.impl.output.Cells;
import com.obvivio.spreadsheet.impl.output.DocumentProperties;
import com.obvivio.spreadsheet.impl.output.ErrorType;
import com.obvivio.spreadsheet.impl.output.FileFormat;
import com.obvivio.spreadsheet.impl.output.Font;
import com.obvivio.spreadsheet.impl.output.HAlign;
import com.obvivio.spreadsheet.impl.output.Hyperlink;
import com.obvivio.spreadsheet.impl.output.Name;
import com.obvivio.spreadsheet.impl.output.Names;
import com.obvivio.spreadsheet.impl.output.PageOrientation;
import com.obvivio.spreadsheet.impl.output.PageSetup;
import com.obvivio.spreadsheet.impl.output.Sheet;
import com.obvivio.spreadsheet.impl.output.Sheets;
import com.obvivio.spreadsheet.impl.output.TextDirection;
import com.obvivio.spreadsheet.impl.output.UnderlineStyle;
import com.obvivio.spreadsheet.impl.output.VAlign;
import com.obvivio.spreadsheet.impl.output.Workbook;
import com.obvivio.spreadsheet.impl.output.Worksheet;
import com.obvivio.spreadsheet.impl.output.WorksheetView;
import com.obvivio.spreadsheet.impl.output.emitter.CellImpl;
import com.obvivio.spreadsheet.impl.output.emitter.drawing.PackageFactory;
import com.obvivio.spreadsheet.impl.output.emitter.ooxml.RichTextWrapper;
import com.obvivio.spreadsheet.impl.output.emitter.ooxml.SharedStringsUtil;
import com.obvivio.spreadsheet.impl.output.pivot.PivotTable;
import com.obvivio.spreadsheet.impl.output.shapes.Shapes;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IHyperlinkAction;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.css.engine.value.FloatValue;
import org.eclipse.birt.report.engine.emitter.excel.BookmarkDef;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.ImageData;
import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Spreadsheet writer that keeps the workbook and the current worksheet as state. Almost every cell
 * call acts on whichever worksheet the sheet field holds at that moment.
 */
public class XlsxWriter extends XlsWriter {

    /**
     * Excel format code with two decimals in exponent form, used when a number style asks for
     * "scientific".
     */
    private static final String FORMAT_SCIENTIFIC = "0.00E+00";

    /**
     * Two-decimal fixed format, used when a number style asks for "Fixed".
     */
    private static final String FORMAT_FIXED = "###0.00";

    /**
     * Two-decimal percent format, used when a number style asks for "percent".
     */
    private static final String FORMAT_PERCENT = "###0.00%";

    /**
     * Created once, by initializeWorkbook. It is saved and closed in end().
     */
    private Workbook workbook;

    /**
     * The worksheet that cell, style and page calls act on. createSheet and both setSheet
     * overloads replace it.
     */
    private Worksheet sheet;

    /**
     * Lets the first createSheet call reuse the worksheet that initializeWorkbook already added,
     * so no empty extra sheet is left behind.
     */
    private boolean isFirstSheet = true;

    protected static Logger logger = Logger.getLogger( XlsEspreadsheetWriter.class.getName( ) );

    /**
     * Bookmark definitions handed over in start. They are turned into workbook names in end.
     */
    private HashMap<String, BookmarkDef> bookmarkList;

    /**
     * Maps each bookmark hyperlink to the name of the bookmark it targets. It is filled while
     * cells are written and resolved in end, once every name exists.
     */
    private Map<Hyperlink, String> bookmarkLinks = new HashMap<Hyperlink, String>( );

    /**
     * The context supplies the output stream, page header and footer heights, wrapping, gridline,
     * right-to-left and pivot options.
     */
    public XlsxWriter( XlsContext context )
    {
        this.context = context;
    }

    /**
     * The names must be defined before the loop, because each bookmark link is resolved by looking
     * up its bookmark in the workbook names. If a link was added but its name is absent, the link
     * gets the raw bookmark string as its address and a warning is logged.
     */
    public void end( ) throws IOException
    {
        // The stream is taken before the try block, so the finally block can always close it, even
        // when saving fails.
        OutputStream out = context.getOutputSteam( );
        try
        {
            outputDefineNames( bookmarkList );
            Names names = workbook.getNames( );
            for ( Map.Entry<Hyperlink, String> entry : bookmarkLinks.entrySet( ) )
            {
                Hyperlink link = entry.getKey( );
                String bookmark = entry.getValue( );
                Name name = names.get( bookmark );
                if ( name != null )
                {
                    link.setAddress( name );
                }
                else
                {
                    logger.log( Level.WARNING, "The bookmark \"{0}\" cannot be referenced.", bookmark );
                    link.setAddress( bookmark );
                }
            }
            //set the first sheet as active sheet when open the excel
            workbook.setActiveSheet( workbook.getSheets( ).get( 0 ) );
            // Any IOException from saving is logged and rethrown. The finally block still closes
            // the stream and the workbook.
            workbook.save( out, FileFormat.openXMLWorkbook );
        }
        catch ( IOException e )
        {
            logger.log( Level.SEVERE, e.getLocalizedMessage( ), e );
            throw e;
        }
        finally
        {
            out.close( );
            workbook.close( );
        }
    }

    /**
     * Intentionally empty; rows need no closing work in this writer.
     */
    public void endRow( )
    {

    }

    /**
     * Column widths and page settings are applied only when the sheet ends, once all its content
     * is known.
     */
    public void endSheet( double[] coordinates, String orientation, int pageWidth, int pageHeight, float leftMargin,
            float rightMargin, float topMargin, float bottomMargin )
    {
        setupPage( coordinates, orientation, pageWidth, pageHeight, leftMargin, rightMargin, topMargin, bottomMargin );
    }

    /**
     * Applies column widths, orientation, paper size and margins to the current sheet's page
     * setup.
     */
    private void setupPage( double[] coordinates, String orientation, int pageWidth, int pageHeight, float leftMargin,
            float rightMargin, float topMargin, float bottomMargin )
    {
        PageSetup pageSetup = sheet.getPageSetup( );
        // When pivot tables are auto-fitted and the sheet holds one, the layout widths are skipped
        // so the pivot's own column sizing is kept.
        if ( !context.isAutoFitPivotTable( ) || !hasPivotTable )
        {
            // Widths go to consecutive zero-based columns. An empty array, as passed by
            // endSheet(), changes no width.
            for ( int i = 0; i < coordinates.length; i++ )
            {
                sheet.getColumn( i ).setWidth( coordinates[i] );
            }
        }
        // A null orientation leaves the page setup's orientation unchanged. Any non-null value
        // other than "Landscape" (in any case) gives portrait.
        if ( orientation != null )
        {
            if ( "Landscape".equalsIgnoreCase( orientation ) ) //$NON-NLS-1$
                pageSetup.setOrientation( PageOrientation.landscape );
            else
                pageSetup.setOrientation( PageOrientation.portrait );
        }

        // Integer division drops the remainder, e.g. 210500 / 1000 gives 210. The paper sizes are
        // listed long side first, whatever the orientation.
        pageSetup.setPaperSize( XlsxUtil.getPaperSize( Math.max( pageWidth, pageHeight ) / 1000,
                Math.min( pageWidth, pageHeight ) / 1000 ) );
        
        // The top and bottom margins grow by the context's header and footer heights, so the page
        // body clears them. The header and footer themselves sit at the plain margin: a top margin
        // of 1 with a header height of 0.5 gives a top margin of 1.5 and a header margin of 1.
        pageSetup.setLeftMargin( leftMargin );
        pageSetup.setRightMargin( rightMargin );
        pageSetup.setTopMargin( topMargin + context.getHeaderHeight( ) );
        pageSetup.setBottomMargin( bottomMargin + context.getFooterHeight( ) );
        pageSetup.setHeaderMargin( topMargin );
        pageSetup.setFooterMargin( bottomMargin );
    }

    /**
     * Takes the one-based row and column of the sheet data and converts both to zero-based before
     * writing, unlike setFormula(int, int, String).
     */
    protected void setFormula( SheetData data, int column, String formula )
    {
        Cell cell = sheet.getCell( getRow( data ), getColumn( column ) );
        cell.setFormula( formula );
    }

    /**
     * Writes one cell's value and then its merge, hyperlink and style. The range spans rowSpan
     * extra rows and colSpan extra columns from the top-left cell, and it is merged only when
     * either span is above zero.
     */
    protected void outputNormalData( SheetData data, StyleEntry style, int column, int colSpan )
    {
        int rowSpan = data.getRowSpan( );
        int col = getColumn( column );
        int row = getRow( data );
        NumberFormatValue numberFormat = null;
        // A number format is read only for NUMBER data, so a rounding mode never affects text,
        // dates or images.
        if ( style != null && data.getDataType( ) == SheetData.NUMBER )
        {
            numberFormat = (NumberFormatValue) style.getProperty( StyleConstant.NUMBER_FORMAT_PROP );
        }
        // A rounding mode sends the value through outputRoundingData. That path does not call
        // setTransformStyle.
        if ( numberFormat != null && numberFormat.getRoundingMode( ) != null )
        {
            outputRoundingData( data, column, colSpan, numberFormat );
        }
        else
        {
            if ( style != null )
            {
                setTransformStyle( data, style );
            }
            outputContent( data, column, colSpan );
        }
        Cells cells = sheet.getCells( row, col, row + rowSpan, col + colSpan );
        if ( rowSpan > 0 || colSpan > 0 )
            cells.getRange( ).merge( );
        setHyperLink( data, cells );
        setStyle( data, style, cells );
    }

    /**
     * Writes a number under an explicit rounding mode. Modes that FormulaUtil supports become a
     * rounding formula in the cell. HALF_EVEN is rounded in Java instead. Any other mode writes
     * the plain content.
     */
    private void outputRoundingData( SheetData data, int column, int colSpan,
                                     NumberFormatValue numberFormat )
    {
        // Only the formula is written here. When getRoundingFormula returns null, the cell gets no
        // value or formula from this method.
        if ( FormulaUtil.isSupported( numberFormat.getRoundingMode( ) ) )
        {
            int col = getColumn( column );
            int row = getRow( data );
            String formula = FormulaUtil.getRoundingFormula( data.getValue( ), numberFormat );
            if ( formula != null )
            {
                sheet.getCell( row, col ).setFormula( formula );
            }
        }
        else
        {
            // A value that is not a Number cannot be rounded, so it is written unchanged through
            // outputContent.
            if ( !( data.getValue( ) instanceof Number ) )
            {
                outputContent( data, column, colSpan );
                return;
            }
            int col = getColumn( column );
            int row = getRow( data );
            Number num = (Number) data.getValue( );
            BigDecimal value = null;
            if ( num instanceof BigDecimal )
            {
                value = (BigDecimal) num;
            }
            else
            {
                // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays 0.1
                // and does not become the double's full binary expansion.
                value = BigDecimal.valueOf( num.doubleValue( ) );
            }
            RoundingMode roundingMode = numberFormat.getRoundingMode( );
            switch ( roundingMode )
            {
                case HALF_EVEN:
                    // Banker's rounding to the style's fraction digits. For example, 2.345 with 2
                    // digits becomes 2.34 and 2.355 becomes 2.36, because ties go to the even last
                    // digit.
                    value = value.setScale( numberFormat.getFractionDigits( ),
                            RoundingMode.HALF_EVEN );
                    sheet.getCell( row, col ).setValue( value );
                    break;
                default:
                    outputContent( data, column, colSpan );
            }
        }
    }

    /**
     * Copies top, bottom, left, right and diagonal border settings from the style onto the range.
     * Each side's style, width and color is read on its own.
     */
    private void setBorderStyle( Cells cells, StyleEntry style )
    {
        String topBorderStyle = (String) style.getProperty( StyleConstant.BORDER_TOP_STYLE_PROP );
        Integer topBorderWidth = (Integer) style.getProperty( StyleConstant.BORDER_TOP_WIDTH_PROP );
        Color topBorderCol = (Color) style.getProperty( StyleConstant.BORDER_TOP_COLOR_PROP );
        Borders borders = cells.getBorders( );
        setBorder( borders.get( BordersIndex.top ), topBorderStyle, topBorderWidth, topBorderCol );

        String bottomBorderStyle = (String) style.getProperty( StyleConstant.BORDER_BOTTOM_STYLE_PROP );
        Integer bottomBorderWidth = (Integer) style.getProperty( StyleConstant.BORDER_BOTTOM_WIDTH_PROP );
        Color bottomBorderCol = (Color) style.getProperty( StyleConstant.BORDER_BOTTOM_COLOR_PROP );
        setBorder( borders.get( BordersIndex.bottom ), bottomBorderStyle, bottomBorderWidth, bottomBorderCol );

        String leftBorderStyle = (String) style.getProperty( StyleConstant.BORDER_LEFT_STYLE_PROP );
        Integer leftBorderWidth = (Integer) style.getProperty( StyleConstant.BORDER_LEFT_WIDTH_PROP );
        Color leftBorderCol = (Color) style.getProperty( StyleConstant.BORDER_LEFT_COLOR_PROP );
        setBorder( borders.get( BordersIndex.left ), leftBorderStyle, leftBorderWidth, leftBorderCol );

        String rightBorderStyle = (String) style.getProperty( StyleConstant.BORDER_RIGHT_STYLE_PROP );
        Integer rightBorderWidth = (Integer) style.getProperty( StyleConstant.BORDER_RIGHT_WIDTH_PROP );
        Color rightBorderCol = (Color) style.getProperty( StyleConstant.BORDER_RIGHT_COLOR_PROP );
        setBorder( borders.get( BordersIndex.right ), rightBorderStyle, rightBorderWidth, rightBorderCol );

        String diagonalStyle = (String) style.getProperty( StyleConstant.BORDER_DIAGONAL_STYLE_PROP );
        Integer diagonalBorderWidth = (Integer) style.getProperty( StyleConstant.BORDER_DIAGONAL_WIDTH_PROP );
        Color diagonalCol = (Color) style.getProperty( StyleConstant.BORDER_DIAGONAL_COLOR_PROP );
        // The single diagonal style is applied only as the top-left to bottom-right diagonal.
        setBorder( borders.get( BordersIndex.diagonalDown ), diagonalStyle, diagonalBorderWidth, diagonalCol );
    }

    /**
     * The style is always set, even to null when the style entry has none. The color is set only
     * when one is given, so an existing color is kept otherwise.
     */
    private void setBorder( Border border, String borderStyle, Integer borderWidth, Color borderColor )
    {
        border.setStyle( convertBorderStyle( borderStyle, borderWidth ) );
        if ( borderColor != null )
        {
            border.setColor( convertColor( borderColor ) );
        }
    }

    /**
     * Only a background color is copied. With none in the style, the interior fill is left as it
     * is.
     */
    private void setColorStyle( Cells cells, StyleEntry style )
    {
        Color color = (Color) style.getProperty( StyleConstant.BACKGROUND_COLOR_PROP );
        if ( color != null )
        {
            cells.getInterior( ).setColor( convertColor( color ) );
        }
    }

    private int getRow( SheetData data )
    {
        // Sheet data rows are one-based, while the workbook API is zero-based, so row 1 maps to 0,
        // moved down by the rows a pivot table above adds.
        return data.getRowIndex( ) - 1 + rowOffsetByPivotTable;
    }

    /**
     * Report columns are one-based. Column 1 maps to cell column 0.
     */
    private int getColumn( int column )
    {
        return column - 1;
    }

    /**
     * Adds at most one hyperlink to the range, chosen by the link type.
     */
    private void setHyperLink( SheetData data, Cells cells )
    {
        HyperlinkDef hyperlink = data.getHyperlinkDef( );
        if ( hyperlink == null )
        {
            return;
        }
        int type = hyperlink.getType( );
        Hyperlink link;
        switch ( type )
        {
            // Drill-through actions are written the same way as plain URL hyperlinks.
            case IHyperlinkAction.ACTION_HYPERLINK:
            case IHyperlinkAction.ACTION_DRILLTHROUGH:
                String url = hyperlink.getUrl( );
                // A URL link with a null URL adds no hyperlink. Other link types are
                // ignored.
                if ( url != null )
                {
                    link = cells.addHyperlink( );
                    link.setAddress( url );
                    link.setScreenTip( hyperlink.getToolTip( ) );
                }
                break;
            case IHyperlinkAction.ACTION_BOOKMARK:
                link = cells.addHyperlink( );
                // Bookmark links start with no address. They are filled in from bookmarkLinks in
                // end(), once all names exist.
                bookmarkLinks.put( link, data.getLinkedBookmark( ).getValidName( ) );
                link.setScreenTip( hyperlink.getToolTip( ) );
                break;
        }
    }

    /**
     * Styles a range with the same span rule as outputNormalData, without writing any value.
     */
    protected void setStyle( SheetData data, StyleEntry style, int column, int colSpan )
    {
        int rowSpan = data.getRowSpan( );
        int col = getColumn( column );
        int row = getRow( data );
        Cells cells = sheet.getCells( row, col, row + rowSpan, col + colSpan );
        setStyle( data, style, cells );
    }

    /**
     * A null style leaves the cells untouched. Blank cells get only borders and background,
     * because font, format, alignment and wrapping have no effect without content.
     */
    public void setStyle( SheetData data, StyleEntry style, Cells cells )
    {
        if ( style == null )
        {
            return;
        }
        if ( data.isBlank( ) )
        {
            setBorderStyle( cells, style );
            setColorStyle( cells, style );
            return;
        }
        setBorderStyle( cells, style );
        setColorStyle( cells, style );
        setFontStyle( cells, style );
        setNumberFormatStyle( cells, style );
        setAlignStyle( cells, style );
        setTextIndent( cells, style );
        setWrappingText( cells, style );
        setTextDirection( cells, style );
    }

    /**
     * Only the exact values "ltr" and "rtl" set a direction. Any other value, or null, leaves the
     * cells' direction unchanged.
     */
    private void setTextDirection( Cells cells, StyleEntry style )
    {
        String direction = (String) style.getProperty( StyleConstant.DIRECTION_PROP );
        if ( "ltr".equals( direction ) )
        {
            cells.setTextDirection( TextDirection.leftToRight );
        }
        else if ( "rtl".equals( direction ) )
        {
            cells.setTextDirection( TextDirection.rightToLeft );
        }
    }

    /**
     * Wrapping starts from the context setting. A style can only switch it off, with "nowrap"; it
     * cannot switch it on when the context has it off.
     */
    private void setWrappingText( Cells cells, StyleEntry style )
    {
        boolean wrapText = context.getWrappingText( );
        String whiteSpace = (String) style.getProperty( StyleConstant.WHITE_SPACE );
        if ( "nowrap".equals( whiteSpace ) )
        {
            wrapText = false;
        }
        cells.setWrapText( wrapText );
    }

    /**
     * Vertical alignment changes only for top, bottom or center. Horizontal alignment always gets
     * set: any value other than left or right, null included, gives center.
     */
    private void setAlignStyle( Cells cells, StyleEntry style )
    {
        String vAlign = (String) style.getProperty( StyleConstant.V_ALIGN_PROP );
        String hAlign = (String) style.getProperty( StyleConstant.H_ALIGN_PROP );

        if ( "top".equalsIgnoreCase( vAlign ) )
        {
            cells.setVerticalAlignment( VAlign.top );
        }
        else if ( "bottom".equalsIgnoreCase( vAlign ) )
        {
            cells.setVerticalAlignment( VAlign.bottom );
        }
        else if ( "center".equalsIgnoreCase( vAlign ) )
        {
            cells.setVerticalAlignment( VAlign.center );
        }

        if ( "left".equalsIgnoreCase( hAlign ) )
        {
            cells.setHorizontalAlignment( HAlign.left );
        }
        else if ( "right".equalsIgnoreCase( hAlign ) )
        {
            cells.setHorizontalAlignment( HAlign.right );
        }
        else
        {
            cells.setHorizontalAlignment( HAlign.center );
        }
    }

    /**
     * The indent is converted to em units from the text indent and font size, then cut to an int,
     * so 2.7 em gives indent level 2.
     */
    private void setTextIndent( Cells cells, StyleEntry style )
    {
        float indent = ExcelUtil.convertTextIndentToEM( (FloatValue) style.getProperty( StyleConstant.TEXT_INDENT ),
                (Float) style.getProperty( StyleConstant.FONT_SIZE_PROP ) );
        cells.setIndentLevel( (int) indent );
    }

    /**
     * Sets a cell format from the data type recorded in the style.
     */
    private void setNumberFormatStyle( Cells cells, StyleEntry style )
    {
        Integer dataType = (Integer) style.getProperty( StyleConstant.DATA_TYPE_PROP );
        if ( dataType == null )
        {
            return;
        }
        // Only dates and numbers get a format. Other data types leave the cell format
        // unchanged.
        switch ( dataType )
        {
            case SheetData.DATE:
                // The date format string is applied as given, with no null check.
                String dateFormat = (String) style.getProperty( StyleConstant.DATE_FORMAT_PROP );
                cells.setNumberFormat( dateFormat );
                break;
            case SheetData.NUMBER:
                NumberFormatValue numberFormat = (NumberFormatValue) style
                        .getProperty( StyleConstant.NUMBER_FORMAT_PROP );
                String format = null;
                if ( numberFormat != null )
                {
                    format = numberFormat.getFormat( );
                }
                // A missing format, an empty one or the literal text "null" leaves the cell's
                // format unchanged.
                if ( format == null || "null".equalsIgnoreCase( format ) || "".equalsIgnoreCase( format ) )
                {
                    return;
                }
                if ( format.equalsIgnoreCase( "percent" ) )
                {
                    // Excel formats have positive, negative and zero sections separated by
                    // semicolons. The same pattern is repeated in all three, with a leading minus
                    // for negatives.
                    cells.setNumberFormat( FORMAT_PERCENT + ";-" + FORMAT_PERCENT + ";" + FORMAT_PERCENT );
                }
                else if ( format.equalsIgnoreCase( "scientific" ) )
                {
                    cells.setNumberFormat( FORMAT_SCIENTIFIC + ";-" + FORMAT_SCIENTIFIC + ";" + FORMAT_SCIENTIFIC );
                }
                else if ( format.equalsIgnoreCase( "Fixed" ) )
                {
                    cells.setNumberFormat( FORMAT_FIXED + ";-" + FORMAT_FIXED + ";" + FORMAT_FIXED );
                }
                else
                {
                    // The regex matches one backslash and the replacement emits two, so every
                    // backslash in the format is doubled, e.g. a\b becomes a\\b.
                    format = format.replaceAll( "\\\\", "\\\\\\\\" );
                    // A format that already has semicolons is taken to define its own sections.
                    // Otherwise "#,##0" becomes "#,##0;-#,##0;#,##0".
                    cells.setNumberFormat( format.contains( ";" ) ? format : format + ";-" + format + ";" + format );
                }
                break;
        }
    }

    /**
     * Maps a report border style and width to a spreadsheet border style. A null style gives null.
     */
    private BorderStyle convertBorderStyle( String style, Integer borderWidth )
    {
        if ( style == null )
        {
            return null;
        }
        if ( "Dot".equalsIgnoreCase( style ) )
        {
            return BorderStyle.dotted;
        }
        else if ( "Dash".equalsIgnoreCase( style ) )
        {
            return BorderStyle.dashed;
        }
        else if ( "Double".equalsIgnoreCase( style ) )
        {
            return BorderStyle.doubleLine;
        }
        else if ( style.equalsIgnoreCase( "Continuous" ) ) //$NON-NLS-1$
        {
            // A Continuous line picks its weight from the width: 1 gives thin, 2 medium, 3 thick.
            if ( borderWidth != null )
            {
                switch ( borderWidth )
                {
                    case 1:
                        return BorderStyle.thin;
                    case 2:
                        return BorderStyle.medium;
                    case 3:
                        return BorderStyle.thick;
                    default:
                        break;
                }
            }
        }
        // Any style not named above, or Continuous with a missing width or one outside 1 to 3,
        // falls back to medium.
        return BorderStyle.medium;
    }

    /**
     * Bold, italic, strike-through and underline are only ever switched on here. A false flag
     * leaves the font's current setting in place. The size is always written, as 0 when the style
     * has none.
     */
    private void setFontStyle( Cells cells, StyleEntry style )
    {

        Float fontSizeValue = (Float) style.getProperty( StyleConstant.FONT_SIZE_PROP );
        float fontSize = fontSizeValue == null ? 0 : fontSizeValue.floatValue( );
        String fontFamily = (String) style.getProperty( StyleConstant.FONT_FAMILY_PROP );
        Color color = (Color) style.getProperty( StyleConstant.COLOR_PROP );
        boolean italic = getBooleanValue( style, StyleConstant.FONT_STYLE_PROP );
        boolean bold = getBooleanValue( style, StyleConstant.FONT_WEIGHT_PROP );
        boolean strike = getBooleanValue( style, StyleConstant.TEXT_LINE_THROUGH_PROP );
        boolean underLine = getBooleanValue( style, StyleConstant.TEXT_UNDERLINE_PROP );
        Font font = cells.getFont( );

        if ( bold )
        {
            font.setBold( bold );
        }
        if ( italic )
        {
            font.setItalic( italic );
        }
        if ( strike )
        {
            font.setStrikeThrough( strike );
        }
        if ( underLine )
        {
            font.setUnderline( UnderlineStyle.single );
        }
        font.setSize( fontSize );

        if ( fontFamily != null )
        {
            font.setName( fontFamily );
        }
        if ( color != null )
        {
            font.setColor( convertColor( color ) );
        }
    }

    /**
     * Translate the color in the document to the color in the interface.
     * 
     * @param color
     *            The color defined in the document.
     * @return Color The color in the interface.
     */
    public com.obvivio.spreadsheet.impl.output.drawing.Color convertColor( Color color )
    {
        // Only the red, green and blue components are passed on, so any alpha in the AWT color is
        // dropped.
        return PackageFactory.createColor( color.getRed( ), color.getGreen( ), color.getBlue( ) );
    }

    /**
     * A missing property counts as false, so callers need no null check.
     */
    private boolean getBooleanValue( StyleEntry style, int id )
    {
        Boolean result = (Boolean) style.getProperty( id );
        if ( result == null )
        {
            return false;
        }
        return result.booleanValue( );
    }

    /**
     * Writes the cell's content by data type: images become pictures, the rich text branch writes
     * formatted runs, and any other non-null value goes to outputData. A null value writes
     * nothing.
     */
    private void outputContent( SheetData data, int column, int colSpan )
    {
        int type = data.getDataType( );
        int col = getColumn( column );
        int row = getRow( data );
        int rowSpan = data.getRowSpan( );
        Object value = data.getValue( );
        if ( type == SheetData.IMAGE )
        {
            ImageData image = (ImageData) data;
            Shapes shapes = sheet.getShapes( );
            // The picture is anchored from the top-left cell across the same row and column spans
            // used for merging, with the image's own width and height.
            shapes.addPicture( image.getImageData( ), row, col, row + rowSpan, col + colSpan, image.getImageWidth( ),
                    image.getImageHeight( ) );
        }
        else if ( type == 7 )
        {
            // In this branch the data is cast to RichTextData, and wrapping is turned on so the
            // runs can break across lines.
            RichTextData richText = (RichTextData) data;
            ( (CellImpl) sheet.getCell( row, col ) ).getCells( ).setWrapText( true );
            ( (CellImpl) sheet.getCell( row, col ) ).setValue( convertContentToRichText( richText.getContentOfRichText( ) ) );
        }
        else if ( value != null )
        {
            outputData( col, row, type, value );
        }
    }

    /**
     * Builds one run per text element, each with a fresh font made from that element's style.
     * Elements that are only whitespace are skipped. The result is null when the input is null or
     * every element was skipped.
     */
    private List<RichTextWrapper> convertContentToRichText( List<RichTextData.RichTextElement> contentOfRichText )
    {
        if ( contentOfRichText == null )
            return null;
        List<RichTextWrapper> richText = new ArrayList<>( );
        SharedStringsUtil util = new SharedStringsUtil( );
        Font font;
        String partRichText;
        StyleEntry partRichTextFont;
        for ( RichTextData.RichTextElement richTextElement : contentOfRichText )
        {
            font = util.creatNewFontInstance( );
            partRichText = richTextElement.getText( );
            if ( isRichTextEmpty( partRichText ) )
            {
                continue;
            }
            partRichTextFont = richTextElement.getStyle( );
            mapStyleEntryToFont( partRichTextFont, font );
            RichTextWrapper wrapper = new RichTextWrapper( partRichText, font );
            richText.add( wrapper );
        }
        return richText.size() > 0 ? richText : null;
    }

    private boolean isRichTextEmpty( String partRichText )
    {
        // a single line break or tab is kept even though it trims to nothing
        if ( isSpecialString( partRichText ) )
            return false;
        // Whitespace-only text is dropped. For example, "  " and " \n" are both dropped, while a
        // lone "\n" is kept by the check above.
        if ( partRichText.trim( ).length( ) == 0 )
            return true;
        return false;
    }

    /**
     * Only a text that is exactly one newline, carriage return or tab matches. Case-insensitive
     * comparison makes no difference for these characters.
     */
    private boolean isSpecialString( String special )
    {
        return "\n".equalsIgnoreCase( special ) || "\r".equalsIgnoreCase( special ) || "\t".equalsIgnoreCase( special );
    }

    /**
     * Applies the same font rules as setFontStyle to a single rich text run: flags are only
     * switched on, and the size defaults to 0.
     */
    private void mapStyleEntryToFont( StyleEntry partRichTextFont, Font font )
    {
        if ( font == null )
        {
            return;
        }

        Float fontSizeValue = (Float) partRichTextFont.getProperty( StyleConstant.FONT_SIZE_PROP );
        float fontSize = fontSizeValue == null ? 0 : fontSizeValue.floatValue( );
        String fontFamily = (String) partRichTextFont.getProperty( StyleConstant.FONT_FAMILY_PROP );
        Color color = (Color) partRichTextFont.getProperty( StyleConstant.COLOR_PROP );
        boolean italic = getBooleanValue( partRichTextFont, StyleConstant.FONT_STYLE_PROP );
        boolean bold = getBooleanValue( partRichTextFont, StyleConstant.FONT_WEIGHT_PROP );
        boolean strike = getBooleanValue( partRichTextFont, StyleConstant.TEXT_LINE_THROUGH_PROP );
        boolean underLine = getBooleanValue( partRichTextFont, StyleConstant.TEXT_UNDERLINE_PROP );
        if ( bold )
        {
            font.setBold( bold );
        }
        if ( italic )
        {
            font.setItalic( italic );
        }
        if ( strike )
        {
            font.setStrikeThrough( strike );
        }
        if ( underLine )
        {
            font.setUnderline( UnderlineStyle.single );
        }
        font.setSize( fontSize );

        if ( fontFamily != null )
        {
            font.setName( fontFamily );
        }
        if ( color != null )
        {
            font.setColor( convertColor( color ) );
        }
    }

    /**
     * Output the common type data.
     * 
     * @param col
     *            The column which contains the data.
     * @param row
     *            The row which contains the data.
     * @param type
     *            The data type.
     * @param value
     *            The output value.
     */
    public void outputData( int col, int row, int type, Object value )
    {
        // A NUMBER value is written as a number where possible, with special cases for NaN,
        // infinities and text that cannot be parsed.
        if ( type == SheetData.NUMBER )
        {
            try
            {
                if ( value instanceof Double )
                {
                    Double d = (Double) value;
                    if ( Double.isNaN( d ) )
                    {
                        // NaN has no numeric cell form, so the cell holds a divide-by-zero error.
                        sheet.getCell( row, col ).setError( ErrorType.divideByZero );
                    }
                    else if ( Double.isInfinite( d ) )
                    {
                        // An infinite double is written as the formula 1/0, which evaluates to an
                        // error in the sheet.
                        sheet.getCell( row, col ).setFormula( "1/0" );
                    }
                    else
                    {
                        sheet.getCell( row, col ).setValue( d );
                    }
                }
                else if ( value instanceof BigDecimal )
                {
                    BigDecimal v = (BigDecimal) value;
                    // A BigDecimal too large for a double turns into an infinity when converted.
                    // Such a value is kept exactly as text, and a warning is logged.
                    if ( v.doubleValue( ) == Double.NEGATIVE_INFINITY
                            || v.doubleValue( ) == Double.POSITIVE_INFINITY )
                    {
                        String s = v.toString( );
                        sheet.getCell( row, col ).setValue( s );
                        logger.log( Level.WARNING,
                                "The value \"{0}\" exceeds the range of Double. If it is used in formula/chart, the formula or chart won''t be displayed correctly.",
                                s );
                    }
                    else
                    {
                        sheet.getCell( row, col ).setValue( v );
                    }
                }
                else
                {
                    // Other number types are parsed from their text, so Integer 42 is written as
                    // 42.0. Text that does not parse raises NumberFormatException, and the value
                    // is written as text instead.
                    sheet.getCell( row, col ).setValue( Double.parseDouble( value.toString( ) ) );
                }
            }
            catch ( NumberFormatException e )
            {
                sheet.getCell( row, col ).setValue( value.toString( ) );
            }
        }
        else if ( type == SheetData.DATE )
        {
            // Dates on or before the inherited dateZero are written as an empty string rather than
            // as a date.
            if ( !dateZero.before( (Date) value ) )
            {
                sheet.getCell( row, col ).setValue( "" );
            }
            else
            {
                try
                {
                    sheet.getCell( row, col ).setValue( (Date) value );
                }
                catch ( NumberFormatException e )
                {
                    logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
                    // When the date cannot be written, a fixed fallback date takes its place after
                    // the warning.
                    sheet.getCell( row, col ).setValue( new Date( 0, 0, 1 ) );
                }
            }
        }
        else if ( type == SheetData.STRING )
        {
            // Text is truncated by ExcelUtil before writing, to fit the limit of a single cell.
            String txt = ExcelUtil.truncateCellText( value.toString( ) );
            sheet.getCell( row, col ).setValue( txt );
        }
        else if ( type == SheetData.BOOLEAN )
        {
            sheet.getCell( row, col ).setValue( ( (Boolean) value ).booleanValue( ) );
        }
        else
        {
            sheet.getCell( row, col ).setValue( value.toString( ) );
        }
    }

    /**
     * The row and column are already zero-based here and are not converted or shifted by the pivot
     * offset.
     */
    public void setFormula( int row, int column, String formula )
    {
        sheet.getCell( row, column ).setFormula( formula );
    }

    /**
     * Keeps the bookmark list for end(), makes sure the workbook exists, and writes the title,
     * author, description and subject. The styles map is not used here.
     */
    public void start( IReportContent report, Map<StyleEntry, Integer> styles,
            HashMap<String, BookmarkDef> bookmarkList ) throws IOException
    {
        this.bookmarkList = bookmarkList;
        initializeWorkbook( );
        writeDocumentProperties( report );
    }

    private void writeDocumentProperties( IReportContent reportContent )
    {
        // With no report content the document properties are left unset.
        if ( reportContent != null )
        {
            ReportDesignHandle reportDesign = reportContent.getDesign( ).getReportDesign( );
            String title = reportContent.getTitle( );
            String author = reportDesign.getStringProperty( "author" );
            String description = reportDesign.getStringProperty( "description" );
            String subject = reportDesign.getSubject( );
            DocumentProperties documentProperties = workbook.getDocumentProperties( );
            documentProperties.setTitle( title );
            documentProperties.setCreator( author );
            documentProperties.setDescription( description );
            documentProperties.setSubject( subject );
        }
    }

    /**
     * Creating the workbook also adds one worksheet. The first createSheet call reuses it through
     * isFirstSheet. Repeated calls do nothing, so start and both startSheet variants can all call
     * it safely.
     */
    private void initializeWorkbook( )
    {
        if ( workbook == null )
        {
            workbook = com.obvivio.spreadsheet.impl.output.emitter.PackageFactory.createWorkbook( );
            sheet = workbook.getSheets( ).addWorksheet( );
        }
    }

    /**
     * A negative height does nothing, not even advancing rowIndex. A height of zero advances the
     * row without setting its height. The row is shifted by the pivot-table offset, the same way
     * getRow shifts sheet data rows.
     */
    public void startRow( double rowHeight )
    {
        if ( rowHeight < 0 )
            return;
        if ( rowHeight > 0 )
        {
            sheet.getRow( rowIndex + rowOffsetByPivotTable ).setHeight( rowHeight );
        }
        rowIndex++;
    }

    /**
     * Starts a layout sheet. It is moved to position layoutSheetIndex, and that counter is then
     * advanced, so layout sheets keep their creation order in consecutive positions. Sheets
     * started through startSheet(String) are not moved.
     */
    @Override
    public void startSheet( double[] coordinates, String pageHeader, String pageFooter, String name )
            throws IOException
    {
        super.startSheet( coordinates, pageHeader, pageFooter, name );
        initializeWorkbook( );
        createSheet( name );
        workbook.getSheets( ).move( sheet, layoutSheetIndex );
        layoutSheetIndex++;
        // The page header and footer go in the center sections. Null leaves them unset.
        if ( pageHeader != null )
        {
            sheet.getPageSetup( ).setCenterHeader( pageHeader );
        }
        if ( pageFooter != null )
        {
            sheet.getPageSetup( ).setCenterFooter( pageFooter );
        }
    }

    private void createSheet( String name )
    {
        createSheet( name, true );
    }

    /**
     * Resets rowIndex, makes the sheet active, and applies the context's gridline and
     * right-to-left view settings. A null name keeps the worksheet's default name.
     */
    private void createSheet( String name, boolean visible )
    {
        // The first call reuses the worksheet created by initializeWorkbook. Later calls add a new
        // worksheet.
        if ( !isFirstSheet )
        {
            sheet = workbook.getSheets( ).addWorksheet( );
        }
        isFirstSheet = false;
        if ( name != null )
        {
            sheet.setName( name );
        }
        sheet.setVisible( visible );
        rowIndex = 0;
        workbook.setActiveSheet( sheet );
        WorksheetView worksheetView = sheet.getWorksheetView( );
        worksheetView.setDisplayGridlines( !context.getHideGridlines( ) );
        worksheetView.setRightToLeft( context.isRTL( ) );
    }

    /**
     * Ends a sheet without layout data: no column widths, the orientation unchanged, the paper
     * size looked up for 0 by 0, and margins made only of the header and footer heights.
     */
    public void endSheet( )
    {
        setupPage( new double[0], null, 0, 0, 0, 0, 0, 0 );
    }

    /**
     * Passes -1, which startRow(double) treats as a no-op, so this overload changes neither the
     * row height nor rowIndex.
     */
    public void startRow( )
    {
        startRow( -1 );
    }

    @Override
    public void startSheet( String name ) throws IOException
    {
        startSheet( name, true );
    }

    /**
     * Starts a sheet with no column coordinates and no page header or footer, and with no
     * reordering. The visible flag lets data sheets be hidden.
     */
    public void startSheet( String name, boolean visible ) throws IOException
    {
        super.startSheet( name );
        initializeWorkbook( );
        createSheet( name, visible );
    }

    /**
     * Adds a workbook-level name for a cell reference. end() relies on these names to resolve
     * bookmark hyperlinks.
     */
    protected void defineName( String name, String cells )
    {
        workbook.getNames( ).add( name, cells );
    }

    protected int getCurrentSheet( )
    {
        return workbook.getSheets( ).indexOf( sheet );
    }

    /**
     * Switches by position and also makes that sheet the workbook's active sheet.
     */
    protected void setSheet( int index )
    {
        workbook.setActiveSheet( workbook.getSheets( ).get( index ) );
        sheet = (Worksheet) workbook.getActiveSheet( );
    }

    /**
     * Switches by name without changing the active sheet. An unknown name leaves the current sheet
     * in place.
     */
    protected void setSheet( String sheet )
    {
        Sheets sheets = workbook.getSheets( );
        Sheet tmpSheet = sheets.get( sheet );
        if ( tmpSheet != null )
        {
            this.sheet = (Worksheet) tmpSheet;
        }
    }

    /**
     * The row and column are zero-based and the counts add extra rows and columns, so a count of 0
     * means only the start row or column.
     */
    public void setDateFormat( int row, int column, int rowCount, int columnCount, String format )
    {
        Cells cells = sheet.getCells( row, column, row + rowCount, column + columnCount );
        cells.setNumberFormat( format );
    }

    /**
     * Delegates to XlsxPivotTableUtil with the current sheet. The row and column bounds are passed
     * in that utility's own argument order, columns first.
     */
    protected Object writePivotTable( int startRow, int endRow, int startColumn, int endColumn,
            ResultSetView resultSetView, PivotTableHandler handler ) throws Exception
    {
        return XlsxPivotTableUtil.generatePivotTable( workbook, sheet, handler, resultSetView, startColumn, endColumn,
                startRow, endRow, context );
    }

    protected void writePivotChart( int startRow, int endRow, int startColumn, int endColumn,
            IForeignContent content, ExtendedItemDesign design, ResultSetView resultSetView, String sheetName,
            Object sharedPivot, CrosstabReportItemHandle sharedXtab, CrosstabBindings crosstabBindings )
            throws Exception
    {
        // The layout sheet is captured before any sheet switch, so the chart is placed on it even
        // after the detour to a data sheet.
        Worksheet layoutSheet = sheet;
        Worksheet pivotTableSheet = null;

        // Without a shared pivot table, a separate data sheet is created for the chart's pivot. It
        // stays hidden when the context hides data sheets. startSheet switches the current sheet
        // and resets rowIndex, so the detour is bracketed by saveSheet and restoreSheet. With a
        // shared pivot, pivotTableSheet stays null.
        if ( sharedPivot == null )
        {
            // create a separate sheet for the pivot table, then return to the layout sheet
            saveSheet( );
            startSheet( sheetName );
            pivotTableSheet = (Worksheet) workbook.getActiveSheet( );
            pivotTableSheet.setVisible( !context.isHideDataSheets( ) );
            endSheet( );
            restoreSheet( );
        }

        XlsxChartUtil.generatePivotChart( workbook, content.getRawValue( ), design, resultSetView, layoutSheet,
                pivotTableSheet, startColumn, endColumn, startRow, endRow, (PivotTable) sharedPivot, sharedXtab,
                crosstabBindings );
    }

    /**
     * generateChart receives the workbook but no sheet, so the current sheet is made active first
     * for the chart to land on it.
     */
    protected void writeChart( int startRow, int endRow, int startColumn, int endColumn, IForeignContent content,
            ExtendedItemHandle handle, ResultSetView resultSetView ) throws Exception
    {
        workbook.setActiveSheet( sheet );
        XlsxChartUtil.generateChart( workbook, content.getRawValue( ), handle, resultSetView, startColumn, endColumn,
                startRow, endRow );
    }

    /**
     * Writes a value at already zero-based coordinates, merges when either span is above zero, and
     * optionally overrides the font color of the whole range.
     */
    protected void outputData( int col, int row, int colSpan, int rowSpan, int type, Object value, Color color )
    {
        outputData( col, row, type, value );

        Cells cells = sheet.getCells( row, col, row + rowSpan, col + colSpan );

        // As in outputNormalData, a span on either axis is merged.
        if ( rowSpan > 0 || colSpan > 0 )
        {
            cells.getRange( ).merge( );
        }

        if ( color != null )
        {
            cells.getFont( ).setColor( convertColor( color ) );
        }
    }

    /**
     * Takes a one-based sheet index, so index 1 names the first sheet. A null sheet from the
     * lookup becomes an IllegalArgumentException.
     */
    protected String getSheetName( int index )
    {
        Sheet sheet = workbook.getSheets( ).get( index - 1 );

        if ( sheet == null )
        {
            throw new IllegalArgumentException( "Invalid sheet index : " + index );
        }

        return sheet.getName( );
    }
}
