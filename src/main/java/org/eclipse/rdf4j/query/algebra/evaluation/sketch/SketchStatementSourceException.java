/*
 * Reports a store failure while statements are read for query sketching.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

public class SketchStatementSourceException extends RuntimeException {

	public SketchStatementSourceException(Throwable cause) {
		super(cause);
	}
}
