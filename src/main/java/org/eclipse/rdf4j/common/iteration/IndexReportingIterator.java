/*
 * An iterator that reports the index it reads and the source rows it scanned, matched and filtered.
 */
package org.eclipse.rdf4j.common.iteration;

public interface IndexReportingIterator {

	String getIndexName();

	long getSourceRowsScannedActual();

	long getSourceRowsMatchedActual();

	long getSourceRowsFilteredActual();
}
