// Stand-in for the spreadsheet library's pivot field layout forms.
package com.obvivio.spreadsheet.impl.output.pivot;

/** How a row field lays out its items. */
public enum LayoutFormType { compact, outline, tabular }
