/*
 * Maps a page width and height in whole points to a spreadsheet PaperSize. In every listed pair
 * the width is larger than the height, so a size given with the width smaller than the height
 * falls through to a4.
 */
package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.spreadsheet.impl.output.PaperSize;

import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;

public class XlsxUtil extends ExcelUtil 
{
	private static final double POINTS_PER_INCH = 72.0;
	private static final double CM_PER_INCH = 2.54;
	/**
	 * About 28.35 points per centimetre; for example 21 cm gives 595.27, cut to 595, and 29.7 cm
	 * gives 841.89, cut to 841, which is the a4 pair.
	 */
	private static final double POINTS_PER_CM = POINTS_PER_INCH / CM_PER_INCH;
	/**
	 * get PageSize with width and height,unit is point (pt)
	 * 
	 * @param width
	 * @param height
	 */
	public static PaperSize getPaperSize(int width,int height)
	{
	  // Width and height must equal a listed pair exactly, in whole points, metric sizes cut to
	  // whole points as the writer cuts them. The first matching branch wins and any other size
	  // returns a4.
	  if ( height == 612.0 && width == 792.0f )
	  {
	     // Reached for width 792 and height 612, letter size with its longer side as the width.
	     return PaperSize.letter;
	  }
	  else if ( height == 792.0f && width == 1224.0f )
	  {
	    return PaperSize.tabloid;
	  }
	  else if ( height == 612.0 && width == 1008.0f )
	  {
	    return PaperSize.legal;
	  }
	  else if ( height == 396.0 && width == 612.0 )
	  {
	    return PaperSize.statement;
	    
	  }
	  else if ( height == 522.0 && width == 756.0 )
	  {
	    return PaperSize.executive;
	  }
	  else if ( height == (int) ( 29.7 * POINTS_PER_CM ) && width == (int) ( 42 * POINTS_PER_CM ) )
	  {
	    // 42 cm cuts to 1190 and 29.7 cm to 841.
	    return PaperSize.a3;
	  }
	  else if ( height == (int) ( 21 * POINTS_PER_CM ) && width == (int) ( 29.7 * POINTS_PER_CM ) )
	  {
	    return PaperSize.a4;
	  }
	  else if ( height == (int) ( 14.8 * POINTS_PER_CM ) && width == (int) ( 21 * POINTS_PER_CM ) )
	  {
	    return PaperSize.a5;
	  }
	  else if ( height == (int) ( 25 * POINTS_PER_CM ) && width == (int) ( 35.3 * POINTS_PER_CM ) )
	  {
	    // 35.3 cm cuts to 1000 and 25 cm to 708.
	    return PaperSize.b4;
	  }
	  else if ( height == (int) ( 17.6 * POINTS_PER_CM ) && width == (int) ( 25 * POINTS_PER_CM ) )
	  {
	    return PaperSize.b5;
	  }
	  else if ( height == 612.0 && width == 936.0f )
	  {
	    return PaperSize.folio;
	  }
	  else if ( height == 297.0 && width == 684.0 )
	  {
	    return PaperSize.envelope10;
	  }
	  else if ( height == (int) ( 11 * POINTS_PER_CM ) && width == (int) ( 22 * POINTS_PER_CM ) )
	  {
	    return PaperSize.envelopeDL;
	  }
	  else if ( height == (int) ( 16.2 * POINTS_PER_CM ) && width == (int) ( 22.9 * POINTS_PER_CM ) )
	  {
	    return PaperSize.envelopeC5;
	  }
	  else if ( height == (int) ( 17.6 * POINTS_PER_CM ) && width == (int) ( 25 * POINTS_PER_CM ) )
	  {
	    return PaperSize.envelopeB5;
	  }
	  else if ( height == 279.0 && width == 540.0 )
	  {
	    return PaperSize.envelopeMonarch;
	  }
	  else
	  {
	    // Also the result for sizes that match no pair, such as width 612 and height 792.
	    return PaperSize.a4;
	  }
	}
	
}
