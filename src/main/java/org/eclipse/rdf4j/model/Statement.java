/*
 * A statement of the store.
 */
package org.eclipse.rdf4j.model;

public interface Statement {
}
