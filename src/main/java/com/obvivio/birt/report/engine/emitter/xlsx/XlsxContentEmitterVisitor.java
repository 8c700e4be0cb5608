/*
 * Routes the contents of a foreign (rich text) item so that runs of plain labels become one
 * rich-text cell. While foreign mode is on, labels without a hyperlink go into the emitter's
 * pending list instead of being emitted. That list is flushed through XlsxEmitter before
 * block-displayed, linked, bookmarked or image content, before a linked label, and at the end of
 * each non-inline container. XlsxLayoutEngine.processForeign turns the mode on and off around a
 * foreign item's children, and visitTable turns it off while a table's children are visited.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.content.IContainerContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IContentVisitor;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.emitter.IContentEmitter;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

public class XlsxContentEmitterVisitor extends ContentEmitterVisitor implements IContentVisitor 
{
  IContentEmitter emitter;
  
private boolean isInForeignProcess = false;
  
  public XlsxContentEmitterVisitor(IContentEmitter emitter)
  {
    super( emitter );
    this.emitter = emitter;
  }
  
	@Override
  public Object visit( IContent node, Object value ) throws BirtException
  {
    // Flushing before the node is visited keeps pending labels in front of content that gets its
    // own cell.
    if(isInForeignProcess && isContentNeedFlush(node) && emitter instanceof XlsxEmitter)
    {
      XlsxEmitter xlsemitter = (XlsxEmitter)emitter;
      xlsemitter.flushLabelContentList();
    }
    return super.visit( node, value );
  }

  private boolean isContentNeedFlush( IContent node )
  {
    // && binds tighter than ||, so this is true for a block display, and also for any hyperlink,
    // bookmark or image whatever the style.
    return node.getComputedStyle( ) != null
        && node.getComputedStyle( ).getDisplay( ) != null
        && node.getComputedStyle( ).getDisplay( )
            .equals( "block" ) //$NON-NLS-1$
        || node.getHyperlinkAction( ) != null || node.getBookmark( ) != null
        || node instanceof IImageContent;
  }

  public synchronized void setInForeignProcess(boolean b)
	{
		isInForeignProcess = b;
	}
	
	@Override
	public Object visitLabel( ILabelContent label, Object value )
			throws BirtException
	{
		if(isInForeignProcess)
		{
			// Linked labels are not merged: earlier pending labels are written first, then this
			// label is visited on its own.
			if(label.getHyperlinkAction( ) == null)
			{
				XlsxEmitter xlsxemitter = (XlsxEmitter) emitter;
			  xlsxemitter.addLabelContent( label );
				return value;
			}
			else
			{
			  XlsxEmitter xlsxemitter = (XlsxEmitter)emitter;
	      xlsxemitter.flushLabelContentList();
	      return super.visitLabel( label, value );
			}
		}
		else
		{
			return super.visitLabel( label, value );
		}
	}
	@Override
	public Object visitContainer (IContainerContent  container,Object value)		
			 throws BirtException{
		if(isInForeignProcess)
		{
			// Inline containers add no cell of their own, so their labels keep joining the current
			// run.
			if(container.getComputedStyle( ) != null
          && container.getComputedStyle( ).getDisplay( ) != null
          && container.getComputedStyle( ).getDisplay( ).equals( "inline" )) //$NON-NLS-1$
			{
				visitChildren( container, value );
			}
			else
			{
				emitter.startContainer( container );
				visitChildren( container, value );
				XlsxEmitter xlsxemitter = (XlsxEmitter)emitter;
				// Flushed before endContainer so the merged labels land inside this container.
				xlsxemitter.flushLabelContentList();
				emitter.endContainer( container );
			}
			return value;
		}
		else
		{
			return super.visitContainer( container, value );
		}
	}
	
	@Override
	public Object visitTable( ITableContent table, Object value )
			throws BirtException
	{
		if ( isInForeignProcess )
		{
			// Foreign mode is off during the table so its cells are emitted normally, then
			// restored afterwards.
			isInForeignProcess = false;
			emitter.startTable( table );
			visitChildren( table, value );
			emitter.endTable( table );
			isInForeignProcess = true;
			return value;
		}
		else
		{
			return super.visitTable( table, value );
		}
	}
}
