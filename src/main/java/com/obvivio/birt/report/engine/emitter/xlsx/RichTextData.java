package com.obvivio.birt.report.engine.emitter.xlsx;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.emitter.excel.SheetData;
import org.eclipse.birt.report.engine.emitter.excel.StyleEntry;

/**
 * Sheet data whose text is assembled from styled runs, one per element, so a single cell can mix
 * formats.
 */
public class RichTextData extends SheetData
{
	
	public RichTextData( )
	{
		super( );
	}

	/**
	 * the constructor of the class RichTextData
	 * 
	 * @param richTextContent
	 */
	public RichTextData( List<RichTextElement> richTextContent )
	{
		// The given list is stored as is, not copied, so later changes to it show up in this
		// object.
		this.richTextContent = richTextContent;
	}

	/**
	 * to get the instance of the element with rich text
	 * 
	 * @return
	 */
	public static RichTextElement getInstanceOfRichTextElement( )
	{
		return new RichTextElementImpl( );
	}
	/*
	 * the elements of the rich text
	 */
	private List<RichTextElement> richTextContent;
	private String txt;
 
	/**
	 * The joined text is cached once it is non-empty, so runs added after that are not reflected;
	 * empty or null text is rebuilt on every call.
	 */
	@Override
	public String toString( )
	{
		if (txt == null || txt.length() == 0) {
			refreshText();
		}
		return txt;
	}
	
	private void refreshText() {
		StringBuilder sb = new StringBuilder();
		
		if (richTextContent != null) {
			for(RichTextElement ele : richTextContent) {
				// An element with null text appends the four characters "null", as StringBuilder
				// does.
				sb.append(ele.getText());
			}
		}
		
		txt = sb.toString();
	}

	/**
	 * Creates the list on first use, so callers always get a non-null list they can add runs to.
	 */
	public List<RichTextElement> getContentOfRichText( )
	{
		
		if (richTextContent == null) {
			richTextContent = new ArrayList<>();
		}
		return richTextContent;
	}

	/**
	 * the class for singal element 
	 */
	interface RichTextElement
	{
		/**
		 * to get text
		 * 
		 * @return
		 */
		public String getText( );

		/**
		 * to get style
		 * 
		 * @return
		 */
		public StyleEntry getStyle( );

		/**
		 * to set Text
		 * 
		 */
		public void setText( String text );

		/**
		 *to set style 
		 * 
		 */
		public void setStyle( StyleEntry entry );
	}

  /**
   * the implement of the class RichTextElement
   */
   
	private static class RichTextElementImpl implements RichTextElement
	{

		private String text;
		private StyleEntry entry;

		@Override
		public String getText( )
		{
			return text;
		}

		@Override
		public StyleEntry getStyle( )
		{
			return entry;
		}

		@Override
		public void setText( String text )
		{
			this.text = text;
		}

		@Override
		public void setStyle( StyleEntry entry )
		{
			this.entry = entry;
		}
	}
}
