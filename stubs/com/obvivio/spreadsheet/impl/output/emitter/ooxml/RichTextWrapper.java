// Stand-in for the spreadsheet library's rich-text run, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter.ooxml;

import com.obvivio.spreadsheet.impl.output.Font;

/** One run of rich text: its text and its font. */
public class RichTextWrapper
{
	private final String text;

	private final Font font;

	public RichTextWrapper( String text, Font font )
	{
		this.text = text;
		this.font = font;
	}

	public String getText( )
	{
		return text;
	}

	public Font getFont( )
	{
		return font;
	}
}
