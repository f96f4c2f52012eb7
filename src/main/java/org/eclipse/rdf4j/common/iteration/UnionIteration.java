/*
 * The elements of a first iteration, then those of a second one, null elements included. Closing
 * closes both, the second even when closing the first throws.
 */
package org.eclipse.rdf4j.common.iteration;

public class UnionIteration<E> extends AbstractCloseableIteration<E> {
	private final CloseableIteration<? extends E> first;
	private final CloseableIteration<? extends E> second;

	public UnionIteration(CloseableIteration<? extends E> first, CloseableIteration<? extends E> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean hasNext() {
		return !isClosed() && (first.hasNext() || second.hasNext());
	}

	@Override
	public E next() {
		return first.hasNext() ? first.next() : second.next();
	}

	@Override
	protected void handleClose() {
		try {
			first.close();
		} finally {
			second.close();
		}
	}
}
