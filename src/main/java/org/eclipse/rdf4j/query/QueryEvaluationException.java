/*
 * Reports a failure while a query is evaluated.
 */
package org.eclipse.rdf4j.query;

public class QueryEvaluationException extends RuntimeException {

	public QueryEvaluationException(String message) {
		super(message);
	}

	public QueryEvaluationException(Throwable cause) {
		super(cause);
	}
}
