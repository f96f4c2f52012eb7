/*
 * A source of statements that opens datasets to read them.
 */
package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.common.transaction.IsolationLevels;

public interface SailSource {

	SailDataset dataset(IsolationLevels level);
}
