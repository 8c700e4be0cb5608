// Stand-in for the spreadsheet library's border style.
package com.obvivio.spreadsheet.impl.output;

/** Line style of a border; null stands for no border. */
public enum BorderStyle { thin, medium, thick, dashed, mediumDashed, dotted, mediumDashDot, doubleLine }
