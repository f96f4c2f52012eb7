/*
 * A value that can be a subject or a context.
 */
package org.eclipse.rdf4j.model;

public interface Resource extends Value {
}
