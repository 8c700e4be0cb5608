// Stand-in for the model extension's time dimension handle.
package com.obvivio.birt.report.model.api;

/**
 * A cube dimension over dates, as a model extension defines it. Only tested for with
 * instanceof.
 */
public interface TimeDimensionHandle
{
}
