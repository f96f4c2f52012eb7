/*
 * The statements, contexts and triple terms of a left dataset, then those of a right one. Closing
 * closes both, the right one even when closing the left one throws.
 */
package org.eclipse.rdf4j.sail.base;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.UnionIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;

/**
 * Both datasets are read at the moment a union iteration is built, so both underlying iterations
 * are open from the start. The left one is drained first, and no duplicates are removed.
 */
public class UnionSailDataset implements SailDataset {
	private final SailDataset left;
	private final SailDataset right;

	public UnionSailDataset(SailDataset left, SailDataset right) {
		this.left = left;
		this.right = right;
	}

	public SailDataset getLeftDataset() {
		return left;
	}

	public SailDataset getRightDataset() {
		return right;
	}

	@Override
	public void close() {
		// The finally block closes right even when closing left throws.
		try {
			left.close();
		} finally {
			right.close();
		}
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		return new UnionIteration<>(left.getContextIDs(), right.getContextIDs());
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		// Left's matches come first, then right's, in each dataset's own order.
		return new UnionIteration<>(left.getStatements(subj, pred, obj, contexts),
				right.getStatements(subj, pred, obj, contexts));
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj) {
		// Triple terms are combined in the same left-then-right way.
		return new UnionIteration<>(left.getTriples(subj, pred, obj), right.getTriples(subj, pred, obj));
	}
}
