/*
 * Wraps a store iteration for query evaluation: every call is passed on, and a `SailException`
 * from it is reported as a `QueryEvaluationException`.
 */
package org.eclipse.rdf4j.sail;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.QueryEvaluationException;

public class TripleSourceIterationWrapper<T> implements CloseableIteration<T> {
	private final CloseableIteration<? extends T> delegate;

	public TripleSourceIterationWrapper(CloseableIteration<? extends T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean hasNext() {
		try {
			return delegate.hasNext();
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public T next() {
		try {
			return delegate.next();
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void remove() {
		try {
			delegate.remove();
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void close() {
		try {
			delegate.close();
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}
}
