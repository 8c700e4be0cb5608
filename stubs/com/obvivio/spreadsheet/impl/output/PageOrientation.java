// Stand-in for the spreadsheet library's page orientation.
package com.obvivio.spreadsheet.impl.output;

/** Orientation of the printed page. */
public enum PageOrientation { portrait, landscape }
