// Stand-in for the spreadsheet library's cell error value.
package com.obvivio.spreadsheet.impl.output;

/** Error value of a cell. */
public enum ErrorType { divideByZero }
