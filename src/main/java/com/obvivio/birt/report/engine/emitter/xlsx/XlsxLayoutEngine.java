/*
 * Lays out xlsx sheets with the 2007 row and column limits and turns runs of labels inside foreign
 * content into single rich-text cells. processForeign opens a container for the foreign item,
 * switches the XlsxContentEmitterVisitor into foreign mode and visits the children. Labels the
 * visitor queues in labelContentList are turned by flushLabelContentList into one RichTextData,
 * with one element per label, which is added to the current container. The list is shared with
 * XlsxEmitter, which adds to it and triggers flushes.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsContext;
import com.obvivio.birt.report.engine.emitter.xls.emitter.XlsLayoutEngine;
import com.obvivio.birt.report.engine.emitter.xls.writer.WriterDecorator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;
import org.eclipse.birt.report.engine.emitter.excel.HyperlinkDef;
import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleBuilder;
import org.eclipse.birt.report.engine.emitter.excel.StyleConstant;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;
import org.eclipse.birt.report.engine.emitter.excel.layout.ContainerSizeInfo;
import org.eclipse.birt.report.engine.emitter.excel.layout.Page;
import org.eclipse.birt.report.engine.emitter.excel.layout.XlsContainer;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

@SuppressWarnings( "unused" )
public class XlsxLayoutEngine extends XlsLayoutEngine
{
  
  private XlsxWriter xlsxWriter;
  
  /**
   * Labels queued by XlsxEmitter.addLabelContent in visiting order; emptied only by a flush that
   * reaches a current container.
   */
  List<IContent> labelContentList = new ArrayList<IContent>( );
  

  /**
   * the constuactor of XlsxLayoutEngine
   * 
   * @param context
   * @param contentVisitor
   */
  
  public XlsxLayoutEngine( XlsContext context, ContentEmitterVisitor contentVisitor )
  {
    super( context, contentVisitor );
    maxCol = MAX_COL_OFFICE2007;
    maxRow = MAX_ROW_OFFICE2007;
  }

  
  /**
   * create the writer
   */

  public void createWriter( )
  {
    // Only the first call builds a writer; the context gets the bare XlsxWriter while the engine
    // writes through the decorator.
    if(writer == null)
    {
      xlsxWriter = new XlsxWriter( (XlsContext) context );
      writer = new WriterDecorator( xlsxWriter );
      xlsContext.setWriter( xlsxWriter );
    }
  }
  
  /**
   * to computer the column width
   */
  
  protected double[] getColumnCoordinates( Page page )
  {
   double[] coord = page.getCoordinates();
   for(int i =0;i < page.getCoordinates().length ; i++)
   {
     // Each coordinate is divided by 1000 and passed to convertColWidth with 96, and the result is
     // written back into the array from the first getCoordinates call.
     coord[i] = ExcelUtil.convertColWidth(coord[i]/1000,96 );
   }
   return coord;
  }
  
  /**
   * to handle rich text by adding the rich text data to the current container
   */
    public void addRichText( SheetData data,IStyle textStyle )
    {
    XlsContainer currentCon = getCurrentContainer( );

    // Without a current container the data is dropped.
    if ( currentCon == null )
    {
      return;
    }

    ContainerSizeInfo sizeInfo = currentCon.getSizeInfo( );
    StyleEntry style = StyleBuilder.createEmptyStyleEntry( );
    // Only the font size of textStyle is used; the other style properties stay empty.
    style.setProperty( StyleConstant.FONT_SIZE_PROP, StyleBuilder
        .convertFontSize( textStyle.getProperty( IStyle.STYLE_FONT_SIZE ) ) );
    style.setProperty( StyleConstant.DATA_TYPE_PROP, 7 );
    data.setStyleId( engine.getStyleId( style ) );
    
    data.setStartX( sizeInfo.getStartCoordinate( ) );
    data.setEndX( sizeInfo.getEndCoordinate( ) );
    this.addData( data, currentCon );
    }
  
  /**
   * to handle the foreign type which is used for rich text in excel
   */
    
    @Override
    public void processForeign( IForeignContent foreign, HyperlinkDef link ) throws BirtException
    {
      // The container opened here is closed by endContainer at the end, so labels flushed in
      // between land in it.
      addForeignContainer( foreign.getComputedStyle( ), link, foreign
          .getBookmark( ) );
      if(contentVisitor instanceof XlsxContentEmitterVisitor)
      {
        ((XlsxContentEmitterVisitor)contentVisitor).setInForeignProcess( true );
      }
      contentVisitor.visitChildren( foreign, null );
      // Flushes labels left after the last child while the foreign container is still current and
      // before foreign mode is turned off.
      flushLabelContentList();
      if(contentVisitor instanceof XlsxContentEmitterVisitor)
      {
        ((XlsxContentEmitterVisitor)contentVisitor).setInForeignProcess( false );
      }
      endContainer( );
    }
    
    private SheetData createSheetDataOfRichText(List<IContent> listOfRichText)
    {
      RichTextData richTextData = new RichTextData( );
      // Uses the same data type value 7 that flushLabelContentList puts on the style entry.
      richTextData.setDataType( 7 );
      List<RichTextData.RichTextElement> contentOfRichText = richTextData.getContentOfRichText( );
          for ( IContent childContent : listOfRichText )
          {
            // Only labels with non-null text become elements; each keeps a style built from its
            // own computed style, and other content is skipped.
            if(childContent instanceof ILabelContent )
            {
              String text = ( (ILabelContent) childContent ).getText();
              StyleEntry entry = StyleBuilder.createStyleEntry( childContent.getComputedStyle( ) );
              if(text != null )
              {
                RichTextData.RichTextElement ele = RichTextData.getInstanceOfRichTextElement( );
                ele.setStyle( entry );
                ele.setText( text );
                contentOfRichText.add( ele );
              }
            }
          }
          return richTextData;
    }
    
    /**
     * to flush labelcontect content list
     */

    void flushLabelContentList()
    {
      if ( labelContentList.size( ) == 0 )
      {
        return;
      }
      // With no current container the method returns without clearing, so the labels stay queued
      // for a later flush.
      XlsContainer currentCon = getCurrentContainer( );

      if ( currentCon == null )
      {
        return;
      }

      ContainerSizeInfo sizeInfo = currentCon.getSizeInfo( );
      // The cell style comes from the first queued label only, combined with the container's size
      // and parent style; later labels add style only through their rich-text elements.
      StyleEntry entry = engine.getStyle( labelContentList.get( 0 ).getComputedStyle( ),
          sizeInfo,
          getParentStyle( currentCon ) );
      entry.setProperty( StyleConstant.DATA_TYPE_PROP, 7 );
      int styleId = engine.getStyleId(entry);
      SheetData richTextData = createSheetDataOfRichText( labelContentList );
      richTextData.setStyleId( styleId );
      richTextData.setStartX( sizeInfo.getStartCoordinate( ) );
      richTextData.setEndX( sizeInfo.getEndCoordinate( ) );
      this.addData( richTextData, currentCon );
      // Cleared last so a following flush does not write the same labels twice.
      labelContentList.clear( );
    }
  
  
}
