/*
 * The statement field that an ordered read sorts on.
 */
package org.eclipse.rdf4j.common.order;

public enum StatementOrder {
	S,
	P,
	O,
	C
}
