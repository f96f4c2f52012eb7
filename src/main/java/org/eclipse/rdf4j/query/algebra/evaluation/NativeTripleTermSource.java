/*
 * The statements, contexts and triple terms that query evaluation reads, with the orders, comparator
 * and value conversions of the store behind them.
 */
package org.eclipse.rdf4j.query.algebra.evaluation;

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
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection;

/**
 * Three reads return statements: a plain one, one that also takes a demand for the fields the
 * evaluation reads, and an ordered one. Contexts and triple terms are read separately, and the
 * comparator, value factory, preparer and capturer are returned beside them.
 */
public interface NativeTripleTermSource {

	CloseableIteration<? extends Resource> getContextIDs() throws QueryEvaluationException;

	CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws QueryEvaluationException;

	/**
	 * The Demand record flags which of subject, predicate, object and context the caller reads.
	 * StatementFieldSelection.forward is the shown way to hand such a demand to an iteration that
	 * accepts it.
	 */
	CloseableIteration<? extends Statement> getStatementsForEvaluation(StatementFieldSelection.Demand demand,
			Resource subj, IRI pred, Value obj, Resource... contexts);

	long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException;

	/**
	 * The default opens a full read for the pattern and asks only for its first element.
	 * Try-with-resources closes the iteration whether hasNext returns or throws, so the check
	 * leaves no cursor open.
	 */
	default boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		try (CloseableIteration<? extends Statement> statements = getStatements(subj, pred, obj, contexts)) {
			return statements.hasNext();
		}
	}

	/**
	 * The ordered read sits beside getSupportedOrders, which tells for the same pattern which
	 * orders may be asked for.
	 */
	CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws QueryEvaluationException;

	Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts);

	Comparator<Value> getComparator();

	ValueFactory getValueFactory();

	Function<Value, Value> getValuePreparer();

	Function<Value, Value> getValueCapturer();

	/**
	 * Triple terms are matched on subject, predicate and object only; this read takes no contexts.
	 */
	CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj)
			throws QueryEvaluationException;
}
