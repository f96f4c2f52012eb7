/*
 * A dataset derived from another one with statement changes on top: the statements of the dataset
 * it was derived from that are not deprecated, then the approved ones.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.iteration.UnionIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;

/**
 * Only statements read from derivedFrom are checked against deprecated; those from approved are
 * passed on unchecked. Neither part is deduplicated against the other, so a statement in both
 * appears twice.
 */
public class SailDatasetImpl implements SailDataset {
	private final SailDataset derivedFrom;
	private final SailDataset approved;
	private final Set<Statement> deprecated;

	public SailDatasetImpl(SailDataset derivedFrom, SailDataset approved, Set<Statement> deprecated) {
		this.derivedFrom = derivedFrom;
		this.approved = approved;
		this.deprecated = deprecated;
	}

	public SailDataset getDerivedFrom() {
		return derivedFrom;
	}

	public boolean hasStatementChanges() {
		// A change counts when any statement is deprecated, or when approved holds at least one
		// statement for the all-null pattern with no contexts.
		return !deprecated.isEmpty() || approved.hasStatements(null, null, null);
	}

	@Override
	public void close() {
		// The finally block closes approved even when closing derivedFrom throws.
		try {
			derivedFrom.close();
		} finally {
			approved.close();
		}
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		// Context IDs are not filtered by deprecated, and repeats across the two datasets are not
		// removed.
		return new UnionIteration<>(derivedFrom.getContextIDs(), approved.getContextIDs());
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		CloseableIteration<? extends Statement> derived = derivedFrom.getStatements(subj, pred, obj, contexts);
		// Walks derived and skips each statement found in deprecated. Example: derived gives a, b,
		// c and deprecated is {b}, so this gives a and c, and the union then goes on with
		// approved's matches. Reaching the end returns null, and LookAheadIteration closes this
		// iteration at that point.
		CloseableIteration<Statement> kept = new LookAheadIteration<>() {

			@Override
			protected Statement getNextElement() {
				while (derived.hasNext()) {
					Statement statement = derived.next();
					if (!deprecated.contains(statement)) {
						return statement;
					}
				}
				return null;
			}

			@Override
			protected void handleClose() {
				// Closing kept closes derived; closing the union closes kept and then approved's
				// iteration.
				derived.close();
			}
		};
		return new UnionIteration<>(kept, approved.getStatements(subj, pred, obj, contexts));
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj) {
		// Triple terms are not filtered by deprecated.
		return new UnionIteration<>(derivedFrom.getTriples(subj, pred, obj), approved.getTriples(subj, pred, obj));
	}
}
