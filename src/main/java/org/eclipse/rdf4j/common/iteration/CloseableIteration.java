/*
 * An iterator over a resource that must be closed, without a checked exception on `close`.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.Iterator;

public interface CloseableIteration<E> extends Iterator<E>, AutoCloseable {

	@Override
	void close();
}
