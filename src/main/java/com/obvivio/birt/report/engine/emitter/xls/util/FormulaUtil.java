package com.obvivio.birt.report.engine.emitter.xls.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.birt.report.engine.emitter.excel.NumberFormatValue;

/**
 * Excel formula text: rounding formulas for the rounding modes of number formats, and cell
 * references.
 */
public class FormulaUtil
{
	/**
	 * Whether a formula can round as the mode does. HALF_EVEN has no Excel function and is left to
	 * the writer.
	 */
	public static boolean isSupported( RoundingMode mode )
	{
		switch ( mode )
		{
			case HALF_UP:
			case HALF_DOWN:
			case UP:
			case DOWN:
			case CEILING:
			case FLOOR:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The formula rounding a number to the format's fraction digits with the format's rounding
	 * mode, or null when the value is not a finite number or the mode is not supported.
	 */
	public static String getRoundingFormula( Object value, NumberFormatValue format )
	{
		return getRoundingFormula( value, format, null );
	}

	/**
	 * The same rounding around a formula whose value is the given one, or around that number itself
	 * when the formula is null.
	 */
	public static String getRoundingFormula( Object value, NumberFormatValue format, String formula )
	{
		if ( !( value instanceof Number ) || !isSupported( format.getRoundingMode( ) ) )
		{
			return null;
		}
		BigDecimal number;
		if ( value instanceof BigDecimal )
		{
			number = (BigDecimal) value;
		}
		else
		{
			double d = ( (Number) value ).doubleValue( );
			if ( Double.isNaN( d ) || Double.isInfinite( d ) )
			{
				return null;
			}
			number = BigDecimal.valueOf( d );
		}
		int digits = format.getFractionDigits( );
		String function;
		switch ( format.getRoundingMode( ) )
		{
			case HALF_UP:
				// ROUND rounds halves away from zero.
				function = "ROUND"; //$NON-NLS-1$
				break;
			case HALF_DOWN:
				// Only an exact half goes towards zero.
				function = number.setScale( digits, RoundingMode.HALF_DOWN )
						.compareTo( number.setScale( digits, RoundingMode.HALF_UP ) ) == 0 ? "ROUND" //$NON-NLS-1$
								: "ROUNDDOWN"; //$NON-NLS-1$
				break;
			case UP:
				function = "ROUNDUP"; //$NON-NLS-1$
				break;
			case DOWN:
				function = "ROUNDDOWN"; //$NON-NLS-1$
				break;
			case CEILING:
				function = number.signum( ) < 0 ? "ROUNDDOWN" : "ROUNDUP"; //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				function = number.signum( ) < 0 ? "ROUNDUP" : "ROUNDDOWN"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return function + "(" + ( formula == null ? number : formula ) + "," + digits + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The absolute A1 reference of a cell or a range (zero-based, inclusive), prefixed with the
	 * quoted sheet name unless that is null.
	 */
	public static String getReference( String sheet, int firstRow, int firstColumn, int lastRow,
			int lastColumn )
	{
		String ref = ( sheet == null ? "" : "'" + sheet.replace( "'", "''" ) + "'!" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ getCell( firstRow, firstColumn );
		return firstRow == lastRow && firstColumn == lastColumn ? ref
				: ref + ":" + getCell( lastRow, lastColumn ); //$NON-NLS-1$
	}

	private static String getCell( int row, int column )
	{
		return "$" + getColumn( column ) + "$" + ( row + 1 ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String getColumn( int column )
	{
		return ( column < 26 ? "" : getColumn( column / 26 - 1 ) ) + (char) ( 'A' + column % 26 ); //$NON-NLS-1$
	}
}
