/*
 * Clean-up helpers for iterations read during value preparation.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.util;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;

public final class ExternalValuePreparation {

	private ExternalValuePreparation() {
	}

	/**
	 * Closes the iteration, if any, after a failure. A close failure is suppressed into `failure`
	 * and not thrown.
	 */
	public static void closeWithSuppressed(CloseableIteration<?> iteration, Throwable failure) {
		if (iteration == null) {
			return;
		}
		try {
			iteration.close();
		} catch (RuntimeException | Error closeFailure) {
			if (closeFailure != failure) {
				failure.addSuppressed(closeFailure);
			}
		}
	}
}
