/*
 * An iteration that can be asked to stop its work early.
 */
package org.eclipse.rdf4j.common.iteration;

public interface CooperativeCancellation {

	boolean requestCancellation();

	/**
	 * Asks an iteration that takes cancellation; any other, or null, gives false.
	 */
	static boolean forward(CloseableIteration<?> iteration) {
		return iteration instanceof CooperativeCancellation cancellable && cancellable.requestCancellation();
	}
}
