/*
 * A statement pattern of a query, taken by restriction planning.
 */
package org.eclipse.rdf4j.query.algebra;

public class StatementPattern {
}
