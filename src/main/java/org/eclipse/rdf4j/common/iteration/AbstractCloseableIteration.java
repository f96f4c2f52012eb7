/*
 * Base of iterations that release their resources once: `close` marks the iteration closed, then
 * runs `handleClose` the first time only.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractCloseableIteration<E> implements CloseableIteration<E> {
	private final AtomicBoolean closed = new AtomicBoolean();

	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			handleClose();
		}
	}

	protected abstract void handleClose();
}
