/*
 * Answers each statement query from its own dataset, opened at `READ_COMMITTED` isolation from the
 * store's explicit source. That dataset is paired with its cursor in an iteration that closes both
 * together. A `SailException` from opening or reading is reported as
 * `SketchStatementSourceException`, and a failed open closes whatever was already opened.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.NoSuchElementException;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchStatementSource;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchStatementSourceException;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Adapts a {@link SailStore} to {@link SketchStatementSource}. Each returned iteration reads from its own explicit
 * dataset and, when closed, closes both its statement cursor and that dataset.
 */
@Experimental
public final class SailStoreStatementSource implements SketchStatementSource {
	private final SailStore sailStore;

	public SailStoreStatementSource(SailStore sailStore) {
		this.sailStore = Objects.requireNonNull(sailStore, "sailStore");
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts) {
		SailDataset dataset = null;
		CloseableIteration<? extends Statement> statements = null;
		try {
			// A new dataset for every call, owned by the returned iteration, so concurrent
			// iterations never share one.
			dataset = sailStore.getExplicitSailSource().dataset(IsolationLevels.READ_COMMITTED);
			statements = dataset.getStatements(subject, predicate, object, contexts);
			return new DatasetClosingIteration(dataset, statements);
		} catch (SailException e) {
			// Cleanup closes the cursor before the dataset it reads from.
			if (statements != null) {
				statements.close();
			}
			if (dataset != null) {
				dataset.close();
			}
			throw new SketchStatementSourceException(e);
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		return sailStore.getValueFactory();
	}

	/**
	 * Null fields mark the iteration as closed: `hasNext` then reports false, and `next` and
	 * `remove` throw.
	 */
	private static final class DatasetClosingIteration
			implements CloseableIteration<Statement>, CooperativeCancellation {
		private SailDataset dataset;
		private CloseableIteration<? extends Statement> statements;

		private DatasetClosingIteration(SailDataset dataset,
				CloseableIteration<? extends Statement> statements) {
			this.dataset = dataset;
			this.statements = statements;
		}

		@Override
		public boolean requestCancellation() {
			return CooperativeCancellation.forward(statements);
		}

		@Override
		public boolean hasNext() {
			CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				return false;
			}
			try {
				boolean hasNext = current.hasNext();
				if (!hasNext) {
					// Running to the end closes both the cursor and the dataset without an
					// explicit close.
					close();
				}
				return hasNext;
			} catch (SailException e) {
				close();
				throw new SketchStatementSourceException(e);
			}
		}

		@Override
		public Statement next() {
			CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				throw new NoSuchElementException("Iteration has been closed");
			}
			try {
				return current.next();
			} catch (SailException e) {
				close();
				throw new SketchStatementSourceException(e);
			}
		}

		@Override
		public void remove() {
			CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				throw new IllegalStateException("Iteration has been closed");
			}
			// Unlike `hasNext` and `next`, a failure here is neither translated nor followed by a
			// close.
			current.remove();
		}

		@Override
		public void close() {
			CloseableIteration<? extends Statement> currentStatements = statements;
			SailDataset currentDataset = dataset;
			// Fields are cleared before anything is closed, so a second close does nothing, even
			// if the first one threw.
			statements = null;
			dataset = null;
			try {
				if (currentStatements != null) {
					currentStatements.close();
				}
			} finally {
				// In `finally`, so the dataset is closed even when closing the cursor throws.
				if (currentDataset != null) {
					currentDataset.close();
				}
			}
		}
	}
}
