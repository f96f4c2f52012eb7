/*
 * A triple used as a value.
 */
package org.eclipse.rdf4j.model;

public interface TripleTerm extends Value {
}
