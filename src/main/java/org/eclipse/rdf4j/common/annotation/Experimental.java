/*
 * Marks an API that may still change.
 */
package org.eclipse.rdf4j.common.annotation;

public @interface Experimental {
}
