/*
 * A dataset that passes every read on to its delegate, orders and comparator included. A subclass
 * that changes statement reads reports that it is not transparent.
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
 * Every SailDataset method is overridden, also those that have defaults there. Without those
 * overrides a subclass would fall back to the defaults: no orders, a null comparator and value
 * conversions, and counts made by walking a full iteration.
 */
public class DelegatingSailDataset implements SailDataset {
	private final SailDataset delegate;

	public DelegatingSailDataset(SailDataset delegate) {
		this.delegate = delegate;
	}

	public SailDataset getDelegate() {
		return delegate;
	}

	/**
	 * True because each read below returns the delegate's result unchanged.
	 */
	public boolean isStatementAccessTransparent() {
		return true;
	}

	@Override
	public void close() {
		// Closing this wrapper closes the delegate, so one close releases both.
		delegate.close();
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		return delegate.getContextIDs();
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		return delegate.getStatements(subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj) {
		return delegate.getTriples(subj, pred, obj);
	}

	/**
	 * Forwarded so that it does not reach the SailDataset default, which throws
	 * UnsupportedOperationException.
	 */
	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) {
		return delegate.getStatements(order, subj, pred, obj, contexts);
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return delegate.getSupportedOrders(subj, pred, obj, contexts);
	}

	@Override
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	/**
	 * Count and existence checks go to the delegate, so its own versions are used and not the
	 * defaults that read a whole statement iteration.
	 */
	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return delegate.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return delegate.hasStatements(subj, pred, obj, contexts);
	}

	/**
	 * The preparer and capturer are passed on as the delegate returns them, null included.
	 */
	@Override
	public Function<Value, Value> getValuePreparer() {
		return delegate.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return delegate.getValueCapturer();
	}
}
