/*
 * The syntax of a property path, taken by restriction planning.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

public class OriginalPathDescriptor {
}
