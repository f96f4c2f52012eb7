/*
 * Marks an API meant for use inside the store only.
 */
package org.eclipse.rdf4j.common.annotation;

public @interface InternalUseOnly {
}
