/*
 * A prepared restriction plan: the view of the source that an owner reads through.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

@FunctionalInterface
public interface StatementRestrictionSourcePlan {

	StatementRestrictionSourceView viewFor(Object owner);
}
