package com.obvivio.birt.report.engine.emitter.xlsx;

import com.obvivio.spreadsheet.impl.output.PaperSize;

import org.eclipse.birt.report.engine.emitter.excel.ExcelUtil;

public class XlsxUtil extends ExcelUtil 
{
	private static final double POINTS_PER_INCH = 72.0;
	private static final double CM_PER_INCH = 2.54;
	/**
	 * 72 / 2.54 gives about 28.35 points per centimetre.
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
	  // Width and height must equal a listed pair exactly, in points. The first matching branch
	  // wins and any other size returns a4.
	  if ( height == 612.0 && width == 792.0f )
	  {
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
	  else if ( height == 822.0472440944882 && width == 1190.551181102362 )
	  {
	    return PaperSize.a3;
	  }
	  else if ( height == 595.275590551181 && width == 822.0472440944882 )
	  {
	    return PaperSize.a4;
	  }
	  else if ( height == 396.8503937007874 && width == 595.275590551181 )
	  {
	    return PaperSize.a5;
	  }
	  else if ( height == 708.6614173228346 && width == 992.1259842519685 )
	  {
	    return PaperSize.b4;
	  }
	  else if ( height == 481.8897637795275 && width == 708.6614173228346 )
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
	  else if ( height == 311.81102362204723 && width == 623.6220472440945 )
	  {
	    return PaperSize.envelopeDL;
	  }
	  else if ( height == 453.54330708661416 && width == 623.6220472440945 )
	  {
	    return PaperSize.envelopeC5;
	  }
	  else if ( height == 481.8897637795275 && width == 708.6614173228346 )
	  {
	    return PaperSize.envelopeB5;
	  }
	  else if ( height == 279.0 && width == 540.0 )
	  {
	    return PaperSize.envelopeMonarch;
	  }
	  else
	  {
	    return PaperSize.a4;
	  }
	}
	
}
