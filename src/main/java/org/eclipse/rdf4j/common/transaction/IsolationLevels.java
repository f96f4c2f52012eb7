/*
 * Isolation levels at which a dataset is opened.
 */
package org.eclipse.rdf4j.common.transaction;

public enum IsolationLevels {
	READ_COMMITTED
}
