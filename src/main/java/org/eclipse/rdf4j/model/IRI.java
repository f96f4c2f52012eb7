/*
 * An IRI.
 */
package org.eclipse.rdf4j.model;

public interface IRI extends Resource {
}
