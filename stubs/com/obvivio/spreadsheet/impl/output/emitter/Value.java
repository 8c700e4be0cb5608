// Stand-in for the spreadsheet library's cell value, handing on to Apache POI.
package com.obvivio.spreadsheet.impl.output.emitter;

/** The value of a cell as it is shown. */
public class Value
{
	private final String text;

	Value( String text )
	{
		this.text = text;
	}

	public String getText( )
	{
		return text;
	}
}
