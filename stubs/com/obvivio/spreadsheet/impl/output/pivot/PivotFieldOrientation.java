// Stand-in for the spreadsheet library's pivot field orientations.
package com.obvivio.spreadsheet.impl.output.pivot;

/** The area of a pivot table a field is on. */
public enum PivotFieldOrientation { hidden, rowField, columnField }
