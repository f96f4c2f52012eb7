/*
 * Serves query evaluation from a single `SailDataset`. Statement, context and triple-term reads
 * are wrapped as query iterations, and `SailException` is translated into
 * `QueryEvaluationException`. Restriction plans are offered only when this is exactly this class
 * and every dataset it reaches reports a stable statement relation. Pending-change detection walks
 * unions, derived and delegating datasets with an identity guard. While one is found, ordered
 * reads, supported orders and the comparator are withheld, and between `beginPreparation` and
 * `endPreparation` that answer is computed once.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.DistinctIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionLayout;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourcePlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourceProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourceView;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.TripleSourceIterationWrapper;

@InternalUseOnly
public class SailDatasetTripleTermSource
		implements NativeTripleTermSource, StatementRestrictionSourceProvider {

	private final ValueFactory vf;

	/**
	 * The {@link SailDataset} to wrap.
	 */
	private final SailDataset dataset;
	/**
	 * Set from the runtime class at construction, so every subclass gets false. Subclasses
	 * therefore never receive restriction plans, demand-based reads or the direct `hasStatements`
	 * path.
	 */
	private final boolean exactType = getClass() == SailDatasetTripleTermSource.class;

	/**
	 * Codes for `pendingWhilePreparing`. `UNKNOWN` equals the default int value, so a field that
	 * was never set means "not yet computed".
	 */
	private static final int UNKNOWN = 0;
	private static final int NOT_PENDING = 1;
	private static final int PENDING = 2;

	private boolean preparing;
	private int pendingWhilePreparing;

	/**
	 * @param vf      the {@link ValueFactory} for creating literals, IRIs, bNodes, etc.
	 * @param dataset the dataset to wrap
	 */
	public SailDatasetTripleTermSource(ValueFactory vf, SailDataset dataset) {
		this.vf = vf;
		this.dataset = dataset;
	}

	@Override
	public String toString() {
		return dataset.toString();
	}

	@Experimental
	public SailDataset getDataset() {
		return dataset;
	}

	/**
	 * The pattern, context and scope are ignored; statement, graph and path restrictions all get
	 * the same plan.
	 */
	@Override
	public StatementRestrictionSourcePlan prepareStatementRestriction(StatementPattern pattern,
			QueryEvaluationContext context, RestrictionLayout scope) {
		return stableReadPlan();
	}

	@Override
	public StatementRestrictionSourcePlan prepareGraphRestriction(Graph graph, QueryEvaluationContext context,
			RestrictionLayout scope) {
		return stableReadPlan();
	}

	/**
	 * Returns whether this source is exactly of this type and its dataset has a stable statement relation.
	 */
	@InternalUseOnly
	public final boolean hasStableStatementRelation() {
		return exactType && hasStableRelation(dataset);
	}

	/**
	 * Null means no plan is offered. Otherwise one view is built here, and the returned plan hands
	 * that same view to every owner.
	 */
	private StatementRestrictionSourcePlan stableReadPlan() {
		if (!hasStableStatementRelation()) {
			return null;
		}
		StatementRestrictionSourceView view = new StatementRestrictionSourceView(this, dataset);
		return owner -> view;
	}

	@Override
	public StatementRestrictionSourcePlan preparePathRestriction(OriginalPathDescriptor syntax,
			QueryEvaluationContext context, RestrictionLayout scope) {
		return stableReadPlan();
	}

	/**
	 * A stable dataset answers for itself, a union needs both sides stable, and a
	 * statement-preserving wrapper defers to its delegate. Anything else is unstable. For example,
	 * a union of a stable dataset and a plain one gives false.
	 */
	private static boolean hasStableRelation(SailDataset dataset) {
		if (dataset instanceof StableStatementSailDataset stable) {
			return stable.hasStableStatementRelation();
		}
		if (dataset instanceof UnionSailDataset union) {
			return hasStableRelation(union.getLeftDataset()) && hasStableRelation(union.getRightDataset());
		}
		return dataset instanceof StatementPreservingSailDataset wrapper
				&& hasStableRelation(wrapper.getDelegate());
	}

	/**
	 * Returns whether the dataset currently behind this source observes uncommitted changes. During preparation the
	 * answer is computed once and reused.
	 */
	@Experimental
	public boolean hasPendingStatementChanges() {
		// Within a preparation, the first call walks the datasets and later calls reuse the stored
		// `PENDING` or `NOT_PENDING` code.
		if (preparing) {
			int known = pendingWhilePreparing;
			if (known == UNKNOWN) {
				known = hasPendingStatementChanges(dataset, new SeenDatasets()) ? PENDING : NOT_PENDING;
				// Cache the answer for the rest of the preparation.
				pendingWhilePreparing = known;
			}
			return known == PENDING;
		}
		return hasPendingStatementChanges(dataset, new SeenDatasets());
	}

	/**
	 * Starts caching the pending-changes answer until {@link #endPreparation()}.
	 */
	void beginPreparation() {
		// The cache is reset before preparation is switched on, so no answer from an earlier
		// preparation is reused.
		pendingWhilePreparing = UNKNOWN;
		preparing = true;
	}

	void endPreparation() {
		preparing = false;
		pendingWhilePreparing = UNKNOWN;
	}

	/**
	 * Identity-based guard against visiting a dataset twice. The first datasets are kept in an inline array before a
	 * set is allocated.
	 */
	private static final class SeenDatasets {
		/**
		 * Up to 16 distinct datasets are checked by a linear `==` scan. The 17th allocates the
		 * identity set, and lookups after that scan the array first, then the set.
		 */
		private static final int INLINE = 16;

		private final SailDataset[] first = new SailDataset[INLINE];
		private int count;
		private Set<SailDataset> more;

		/**
		 * Returns true only the first time a given instance is seen. Equality is by identity, so
		 * equal but distinct datasets are both visited.
		 */
		boolean add(SailDataset dataset) {
			for (int i = 0; i < count; i++) {
				if (first[i] == dataset) {
					return false;
				}
			}
			if (count < INLINE) {
				first[count++] = dataset;
				return true;
			}
			if (more == null) {
				more = Collections.newSetFromMap(new IdentityHashMap<>());
			}
			return more.add(dataset);
		}
	}

	/**
	 * Returns statement-source datasets reachable only through transparent wrappers or a union. The list is complete
	 * when non-empty.
	 */
	@Experimental
	public <T> List<T> getDatasets(Class<T> type) {
		// A capacity of two fits the two sides of a single union.
		ArrayList<T> result = new ArrayList<>(2);
		boolean complete = collectDatasets(dataset, type, result, new SeenDatasets());
		// A partial result is discarded. For example, a union whose left side matches and whose
		// right side is an opaque dataset gives left true and right false, so an empty list is
		// returned even though the left match was collected.
		return complete ? result : List.of();
	}

	private static <T> boolean collectDatasets(SailDataset candidate, Class<T> type, ArrayList<T> result,
			SeenDatasets seen) {
		if (candidate == null) {
			return false;
		}
		// Reaching a shared dataset again counts as complete without adding it twice, and it also
		// stops cycles.
		if (!seen.add(candidate)) {
			// Already visited; its datasets have been collected before.
			return true;
		}
		// A match ends the descent, so datasets wrapped inside a match are not examined.
		if (type.isInstance(candidate)) {
			result.add(type.cast(candidate));
			return true;
		}
		if (candidate instanceof UnionSailDataset union) {
			// Both sides are always walked, even when the left one is incomplete.
			boolean left = collectDatasets(union.getLeftDataset(), type, result, seen);
			boolean right = collectDatasets(union.getRightDataset(), type, result, seen);
			return left && right;
		}
		if (candidate instanceof DelegatingSailDataset delegating) {
			// A wrapper that is not transparent to statement access makes the whole result
			// incomplete.
			return delegating.isStatementAccessTransparent()
					&& collectDatasets(delegating.getDelegate(), type, result, seen);
		}
		return false;
	}

	private static boolean hasPendingStatementChanges(SailDataset candidate, SeenDatasets seen) {
		// A null or already visited dataset contributes false, so shared or cyclic structures end
		// the walk.
		if (candidate == null || !seen.add(candidate)) {
			return false;
		}
		if (candidate instanceof SailDatasetImpl derived) {
			// A derived dataset counts its own statement changes first, then those of the dataset
			// it was derived from.
			return derived.hasStatementChanges() || hasPendingStatementChanges(derived.getDerivedFrom(), seen);
		}
		if (candidate instanceof UnionSailDataset union) {
			return hasPendingStatementChanges(union.getLeftDataset(), seen)
					|| hasPendingStatementChanges(union.getRightDataset(), seen);
		}
		if (candidate instanceof DelegatingSailDataset delegatingDataset) {
			return hasPendingStatementChanges(delegatingDataset.getDelegate(), seen);
		}
		// Other datasets are treated as having no pending statement changes.
		return false;
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws QueryEvaluationException {
		// Fetched once before iterating. Null means contexts are returned as the dataset gives
		// them.
		Function<Value, Value> capturer = getValueCapturer();

		CloseableIteration<? extends Resource> contextIDs;
		try {
			contextIDs = new TripleSourceIterationWrapper<>(dataset.getContextIDs());
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}

		return new LookAheadIteration<Resource>() {

			// Duplicates are judged after capture, so two contexts that capture to the same value
			// are reported once. Null contexts and null captured values are skipped.
			private final Set<Resource> seen = new HashSet<>();

			@Override
			protected Resource getNextElement() {
				try {
					while (contextIDs.hasNext()) {
						Resource context = contextIDs.next();
						if (context != null) {
							Resource capturedContext = capturer == null ? context : (Resource) capturer.apply(context);

							if (capturedContext != null && seen.add(capturedContext)) {
								return capturedContext;
							}
						}
					}

					// Null ends the iteration.
					return null;
				} catch (RuntimeException | Error failure) {
					// A read failure closes this iteration and its underlying cursor. A close
					// failure is suppressed into the read failure, and the read failure is thrown.
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
			}

			@Override
			protected void handleClose() {
				seen.clear();
				contextIDs.close();
			}
		};
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws QueryEvaluationException {
		return readStatements(null, subj, pred, obj, contexts);
	}

	@Override
	public CloseableIteration<? extends Statement> getStatementsForEvaluation(
			StatementFieldSelection.Demand demand, Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		// Demand is honoured only for a stable exact-type source. Otherwise the call goes through
		// `getStatements`, which a subclass may override.
		return demand != null && hasStableStatementRelation()
				? readStatements(demand, subj, pred, obj, contexts)
				: getStatements(subj, pred, obj, contexts);
	}

	private CloseableIteration<? extends Statement> readStatements(StatementFieldSelection.Demand demand,
			Resource subj, IRI pred, Value obj, Resource... contexts) {

		CloseableIteration<? extends Statement> statements = null;
		try {
			statements = dataset.getStatements(subj, pred, obj, contexts);
			// Empty results are returned without a wrapper.
			if (statements instanceof EmptyIteration) {
				return statements;
			}
			if (demand != null) {
				// Demand is forwarded to the raw dataset cursor before it is wrapped.
				StatementFieldSelection.forward(statements, demand);
			}
			return new TripleSourceIterationWrapper<>(statements);
		} catch (Throwable failure) {
			// Runs for every failure, including when no cursor was opened yet and `statements` is
			// still null.
			ExternalValuePreparation.closeWithSuppressed(statements, failure);
			if (failure instanceof SailException) {
				throw new QueryEvaluationException(failure);
			}
			throw failure;
		}
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		try {
			return dataset.getStatementCount(subj, pred, obj, contexts);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Asks the dataset directly only for this exact type; subclasses keep the interface default.
	 */
	@Override
	@Experimental
	public boolean hasStatements(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws QueryEvaluationException {
		// Subclasses fall back to the interface default instead of calling the dataset.
		if (!exactType) {
			return NativeTripleTermSource.super.hasStatements(subj, pred, obj, contexts);
		}
		try {
			return dataset.hasStatements(subj, pred, obj, contexts);
		} catch (SailException e) {
			throw new QueryEvaluationException(e);
		}

	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws QueryEvaluationException {

		CloseableIteration<? extends Statement> statements = null;
		try {
			// Checked before any cursor is opened. The exception thrown here passes through the
			// catch below with `statements` still null and is rethrown unchanged.
			if (hasPendingStatementChanges()) {
				throw new QueryEvaluationException(
						"Statement ordering is unavailable after the current transaction has pending changes");
			}
			statements = dataset.getStatements(order, subj, pred, obj, contexts);
			if (statements instanceof EmptyIteration) {
				return statements;
			}
			return new TripleSourceIterationWrapper<>(statements);
		} catch (Throwable t) {
			if (statements != null) {
				statements.close();
			}

			if (t instanceof SailException) {
				throw new QueryEvaluationException(t);
			}

			throw t;
		}
	}

	// With pending statement changes no order is supported.
	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		if (hasPendingStatementChanges()) {
			// An empty set reports that no order can be served.
			return Set.of();
		}
		return dataset.getSupportedOrders(subj, pred, obj, contexts);
	}

	@Override
	public Comparator<Value> getComparator() {
		if (hasPendingStatementChanges()) {
			// No comparator while statement changes are pending.
			return null;
		}
		return dataset.getComparator();
	}

	@Override
	public ValueFactory getValueFactory() {
		return vf;
	}

	@Override
	public Function<Value, Value> getValuePreparer() {
		return dataset.getValuePreparer();
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return dataset.getValueCapturer();
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subj, IRI pred, Value obj)
			throws QueryEvaluationException {

		CloseableIteration<? extends TripleTerm> triples = null;
		TripleSourceIterationWrapper<? extends TripleTerm> iterationWrapper = null;
		try {
			triples = dataset.getTriples(subj, pred, obj);
			if (triples instanceof EmptyIteration) {
				return triples;
			}
			iterationWrapper = new TripleSourceIterationWrapper<>(triples);
			// Wrapped results are de-duplicated with a hash set, so each triple term is returned
			// once per iteration.
			return new DistinctIteration<>(iterationWrapper, new HashSet<>());
		} catch (Throwable t) {
			// `try/finally` makes sure the wrapper is closed even if closing the raw cursor
			// throws.
			try {
				if (triples != null) {
					triples.close();
				}
			} finally {
				if (iterationWrapper != null) {
					iterationWrapper.close();
				}
			}

			if (t instanceof SailException) {
				throw new QueryEvaluationException(t);
			}

			throw t;
		}
	}
}
