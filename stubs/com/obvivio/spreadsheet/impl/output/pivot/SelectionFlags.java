// Stand-in for the spreadsheet library's pivot area selection flags.
package com.obvivio.spreadsheet.impl.output.pivot;

/**
 * What a pivot format selects: the area type (all, origin, button, normal), the part (data,
 * label or both), grand totals, and the subtotals of its field references.
 */
public enum SelectionFlags
{
	all, origin, button, normal, data, label, dataAndLabel, parentAndChildren, grandRow, grandColumn,
	defaultSubtotal, sumSubtotal, countSubtotal, countASubtotal, avgSubtotal, minSubtotal, maxSubtotal,
	stdDevSubtotal, stdDevPSubtotal, varSubtotal, varPSubtotal
}
