/*
 * An RDF value.
 */
package org.eclipse.rdf4j.model;

public interface Value {
}
