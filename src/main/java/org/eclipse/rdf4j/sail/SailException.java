/*
 * Reports a failure of the store.
 */
package org.eclipse.rdf4j.sail;

public class SailException extends RuntimeException {

	public SailException(String message) {
		super(message);
	}
}
