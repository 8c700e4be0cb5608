// Stand-in for the spreadsheet library's fill pattern.
package com.obvivio.spreadsheet.impl.output;

/** Fill pattern of a cell interior. */
public enum Pattern { solid }
