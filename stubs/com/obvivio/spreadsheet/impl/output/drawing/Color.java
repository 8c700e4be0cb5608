// Stand-in for the spreadsheet library's colour API.
package com.obvivio.spreadsheet.impl.output.drawing;

/** An RGB colour, made by emitter.drawing.PackageFactory.createColor. */
public interface Color
{
}
