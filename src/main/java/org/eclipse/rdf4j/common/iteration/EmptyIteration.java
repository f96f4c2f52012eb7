/*
 * An iteration without elements, returned for an empty result.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.NoSuchElementException;

public class EmptyIteration<E> implements CloseableIteration<E> {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public E next() {
		throw new NoSuchElementException("The iteration is empty");
	}

	@Override
	public void close() {
	}
}
