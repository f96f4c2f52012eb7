/*
 * An iteration that reads one element ahead from `getNextElement`. A null element ends the
 * iteration and closes it.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

public abstract class LookAheadIteration<E> extends AbstractCloseableIteration<E> {
	private E nextElement;

	protected abstract E getNextElement();

	@Override
	public boolean hasNext() {
		if (isClosed()) {
			return false;
		}
		if (nextElement == null) {
			nextElement = getNextElement();
			if (nextElement == null) {
				close();
				return false;
			}
		}
		return true;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException("The iteration has no more elements");
		}
		E result = nextElement;
		nextElement = null;
		return result;
	}
}
