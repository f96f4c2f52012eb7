/*
 * A readable state of a store: its statements, contexts and triple terms. The defaults serve
 * datasets that offer no orders, comparator or value conversions.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;

/**
 * Implementations must supply close, contexts, statements and triple terms. The other methods have
 * defaults that either offer nothing or are built on the plain getStatements.
 */
public interface SailDataset {

	void close();

	CloseableIteration<? extends Resource> getContextIDs();

	CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj, Resource... contexts);

	CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj);

	default CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) {
		// A caller should consult getSupportedOrders first: its default is the empty set, in line
		// with this read throwing unless it is overridden.
		throw new UnsupportedOperationException("Ordered statements are not supported");
	}

	default Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return Set.of();
	}

	/**
	 * Null means that no comparator is offered.
	 */
	default Comparator<Value> getComparator() {
		return null;
	}

	/**
	 * Counts by stepping through every matching statement. The loop increments only after hasNext
	 * confirms another element and next consumes it, so an empty read gives 0 and two matches give
	 * 2. The iteration is closed even when a read throws.
	 */
	default long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) {
		long count = 0;
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts)) {
			for (; statements.hasNext(); count++) {
				statements.next();
			}
		}
		return count;
	}

	/**
	 * Only the first element is requested, so the cost is opening the read plus one step.
	 */
	default boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts) {
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts)) {
			return statements.hasNext();
		}
	}

	/**
	 * Null leaves values as they are.
	 */
	default Function<Value, Value> getValuePreparer() {
		return null;
	}

	/**
	 * Like the preparer, null leaves values unchanged.
	 */
	default Function<Value, Value> getValueCapturer() {
		return null;
	}
}
