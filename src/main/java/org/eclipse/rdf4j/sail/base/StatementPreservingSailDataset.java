/*
 * A dataset that reads the statements of its delegate unchanged.
 */
package org.eclipse.rdf4j.sail.base;

public interface StatementPreservingSailDataset extends SailDataset {

	SailDataset getDelegate();
}
