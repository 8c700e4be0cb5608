// Stand-in for the spreadsheet library's cell API.
package com.obvivio.spreadsheet.impl.output;

import java.math.BigDecimal;
import java.util.Date;

/** One cell and its value. */
public interface Cell
{
	void setValue( double value );

	void setValue( BigDecimal value );

	void setValue( String value );

	void setValue( boolean value );

	void setValue( Date value );

	/** Sets a formula, written without the leading '='. */
	void setFormula( String formula );

	void setError( ErrorType error );
}
