/*
 * A source that can prepare restriction plans for statement, graph and path restrictions. Null
 * means no plan is offered.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor;

public interface StatementRestrictionSourceProvider {

	StatementRestrictionSourcePlan prepareStatementRestriction(StatementPattern pattern,
			QueryEvaluationContext context, RestrictionLayout scope);

	StatementRestrictionSourcePlan prepareGraphRestriction(Graph graph, QueryEvaluationContext context,
			RestrictionLayout scope);

	StatementRestrictionSourcePlan preparePathRestriction(OriginalPathDescriptor syntax,
			QueryEvaluationContext context, RestrictionLayout scope);
}
