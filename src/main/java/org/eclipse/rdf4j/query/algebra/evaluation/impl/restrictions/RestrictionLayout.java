/*
 * The scope of a restriction, taken by restriction planning.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

public class RestrictionLayout {
}
