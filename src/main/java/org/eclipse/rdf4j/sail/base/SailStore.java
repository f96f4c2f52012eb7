/*
 * A store as the query layer sees it: its value factory and the source of its explicit statements.
 */
package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.model.ValueFactory;

public interface SailStore {

	ValueFactory getValueFactory();

	SailSource getExplicitSailSource();
}
