// Stand-in for the spreadsheet library's paper size.
package com.obvivio.spreadsheet.impl.output;

/** Paper size of the printed page. */
public enum PaperSize { letter, tabloid, legal, statement, executive, a3, a4, a5, b4, b5, folio, envelope10, envelopeDL, envelopeC5, envelopeB5, envelopeMonarch }
