/*
 * The elements of a first iteration, then those of a second one. Closing closes both, the second
 * even when closing the first throws.
 */
package org.eclipse.rdf4j.common.iteration;

public class UnionIteration<E> extends LookAheadIteration<E> {
	private final CloseableIteration<? extends E> first;
	private final CloseableIteration<? extends E> second;

	public UnionIteration(CloseableIteration<? extends E> first, CloseableIteration<? extends E> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	protected E getNextElement() {
		if (first.hasNext()) {
			return first.next();
		}
		return second.hasNext() ? second.next() : null;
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
