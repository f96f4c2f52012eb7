/*
 * Passes on an element of its source only when it is added to the set of elements seen.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.Set;

public class DistinctIteration<E> extends LookAheadIteration<E> {
	private final CloseableIteration<? extends E> source;
	private final Set<E> seen;

	public DistinctIteration(CloseableIteration<? extends E> source, Set<E> seen) {
		this.source = source;
		this.seen = seen;
	}

	@Override
	protected E getNextElement() {
		while (source.hasNext()) {
			E element = source.next();
			if (seen.add(element)) {
				return element;
			}
		}
		return null;
	}

	@Override
	protected void handleClose() {
		source.close();
	}
}
