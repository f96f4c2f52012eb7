/*
 * A statement iteration that can skip the fields an evaluation does not read.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;

public interface StatementFieldSelection {

	void select(Demand demand);

	/**
	 * The statement fields an evaluation reads.
	 */
	record Demand(boolean subject, boolean predicate, boolean object, boolean context) {
	}

	/**
	 * Hands the demand to an iteration that takes it and leaves any other alone.
	 */
	static void forward(CloseableIteration<?> iteration, Demand demand) {
		if (iteration instanceof StatementFieldSelection selection) {
			selection.select(demand);
		}
	}
}
