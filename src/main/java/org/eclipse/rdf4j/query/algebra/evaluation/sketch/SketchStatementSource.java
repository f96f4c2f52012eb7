/*
 * The statements that query sketching reads, with the value factory of their store.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;

public interface SketchStatementSource {

	CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts);

	ValueFactory getValueFactory();
}
