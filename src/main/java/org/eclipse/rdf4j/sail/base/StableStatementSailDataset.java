/*
 * A dataset that can tell whether its statement relation stays the same while it is read.
 */
package org.eclipse.rdf4j.sail.base;

public interface StableStatementSailDataset extends SailDataset {

	boolean hasStableStatementRelation();
}
