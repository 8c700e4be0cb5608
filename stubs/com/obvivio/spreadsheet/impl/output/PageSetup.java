// Stand-in for the spreadsheet library's page setup API.
package com.obvivio.spreadsheet.impl.output;

/** Print settings of a worksheet; margins are in points. */
public interface PageSetup
{
	void setOrientation( PageOrientation orientation );

	void setPaperSize( PaperSize size );

	void setLeftMargin( double margin );

	void setRightMargin( double margin );

	void setTopMargin( double margin );

	void setBottomMargin( double margin );

	void setHeaderMargin( double margin );

	void setFooterMargin( double margin );

	void setCenterHeader( String text );

	void setCenterFooter( String text );
}
