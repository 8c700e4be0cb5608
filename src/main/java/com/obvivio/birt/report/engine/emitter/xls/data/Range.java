package com.obvivio.birt.report.engine.emitter.xls.data;

/**
 * A range of cells that holds the rows of a result set view.
 */
public interface Range
{
}
