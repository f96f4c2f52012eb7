/*
 * Makes the values of a store.
 */
package org.eclipse.rdf4j.model;

public interface ValueFactory {
}
