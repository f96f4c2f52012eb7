/*
 * The caller's part, for the example and the tests: a small in-memory dataset of given statements
 * and triple terms, its values and cursors, and a store whose explicit source opens it.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Every non-empty read goes through cursor(), which records the new cursor so that tests can
 * inspect it through lastCursor. The fields failOpen and failRead inject failures, stable is what
 * hasStableStatementRelation reports, and capturer is returned as the value capturer.
 */
final class MemoryDataset implements StableStatementSailDataset {

	/**
	 * Record equality is by name, so two Nodes with the same name match each other in patterns.
	 */
	record Node(String name) implements IRI {
		@Override
		public String toString() {
			return name;
		}
	}

	record Triple(Resource subject, IRI predicate, Value object) implements TripleTerm {
	}

	/**
	 * A null context is left out of toString, so (alice knows bob) prints with three parts.
	 */
	record Quad(Resource subject, IRI predicate, Value object, Resource context) implements Statement {
		@Override
		public String toString() {
			return "(" + subject + " " + predicate + " " + object + (context == null ? "" : " " + context) + ")";
		}
	}

	/**
	 * Values sort by their toString, so Nodes sort by name: alice before bob.
	 */
	private static final Comparator<Value> COMPARATOR = Comparator.comparing(Value::toString);

	private final List<Quad> statements;
	private final List<Triple> tripleTerms;
	private final List<Cursor<?>> cursors = new ArrayList<>();
	/**
	 * opened counts the opens made through store(); closed is set by close and cleared by each of
	 * those opens.
	 */
	boolean stable = true;
	boolean closed;
	int opened;
	Function<Value, Value> capturer;
	/** Thrown when statements are asked for. */
	SailException failOpen;
	/** Thrown while a cursor is read. */
	SailException failRead;

	MemoryDataset(List<Quad> statements, List<Triple> tripleTerms) {
		this.statements = statements;
		this.tripleTerms = tripleTerms;
	}

	/** Each dataset the store's explicit source opens is this one, counted and open again. */
	SailStore store() {
		// Each getValueFactory call returns a new empty ValueFactory.
		return new SailStore() {
			@Override
			public ValueFactory getValueFactory() {
				return new ValueFactory() {
				};
			}

			@Override
			public SailSource getExplicitSailSource() {
				// This lambda is the SailSource. It ignores the isolation level and returns this
				// same instance each time, so all opened datasets share one closed flag and one
				// cursor list.
				return level -> {
					opened++;
					closed = false;
					return MemoryDataset.this;
				};
			}
		};
	}

	@Override
	public boolean hasStableStatementRelation() {
		return stable;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		return cursor(statements.stream().map(Quad::context).toList());
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		// failOpen is checked only here; the ordered read, contexts and triple terms ignore it.
		if (failOpen != null) {
			throw failOpen;
		}
		return cursor(match(subj, pred, obj, contexts));
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) {
		// The order argument is ignored and the matches are always sorted by subject. They are
		// copied first, because Stream.toList gives an unmodifiable list that could not be sorted
		// in place.
		List<Quad> sorted = new ArrayList<>(match(subj, pred, obj, contexts));
		sorted.sort(Comparator.comparing(Quad::subject, COMPARATOR));
		return cursor(sorted);
	}

	private List<Quad> match(Resource subj, IRI pred, Value obj, Resource... contexts) {
		// A null pattern field matches anything. An empty contexts array matches every context;
		// otherwise the statement's context must equal one of those given, and a null among them
		// matches statements without a context. Example: subject alice with everything else null
		// gives only (alice knows bob).
		return statements.stream()
				.filter(st -> matches(subj, st.subject()) && matches(pred, st.predicate())
						&& matches(obj, st.object())
						&& (contexts.length == 0 || Arrays.asList(contexts).contains(st.context())))
				.toList();
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		// S is reported for every pattern, in line with the ordered read always sorting by
		// subject.
		return Set.of(StatementOrder.S);
	}

	@Override
	public Comparator<Value> getComparator() {
		return COMPARATOR;
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return capturer;
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj) {
		return cursor(tripleTerms.stream()
				.filter(t -> matches(subj, t.subject()) && matches(pred, t.predicate()) && matches(obj, t.object()))
				.toList());
	}

	/**
	 * Throws IndexOutOfBoundsException when no non-empty read has been made yet, since empty reads
	 * are not recorded.
	 */
	Cursor<?> lastCursor() {
		return cursors.get(cursors.size() - 1);
	}

	/**
	 * Drains through hasNext and next and does not close the iteration.
	 */
	static <T> List<T> readAll(CloseableIteration<? extends T> iteration) {
		List<T> all = new ArrayList<>();
		iteration.forEachRemaining(all::add);
		return all;
	}

	private static boolean matches(Value pattern, Value value) {
		// A null pattern matches anything, a null value included.
		return pattern == null || pattern.equals(value);
	}

	/**
	 * Empty results give an EmptyIteration that is not recorded, so lastCursor refers to the
	 * latest non-empty read.
	 */
	private <E> CloseableIteration<E> cursor(List<E> items) {
		if (items.isEmpty()) {
			return new EmptyIteration<>();
		}
		Cursor<E> cursor = new Cursor<>(items);
		cursors.add(cursor);
		return cursor;
	}

	/** A cursor that records its closing, the cancellation and the demand it is given. */
	final class Cursor<E> implements CloseableIteration<E>, CooperativeCancellation, IndexReportingIterator,
			StatementFieldSelection {
		private final Iterator<E> items;
		private final int matched;
		boolean closed;
		boolean cancelled;
		Demand demand;

		/**
		 * matched is fixed at the number of items when the cursor is made, not the number read so
		 * far.
		 */
		private Cursor(List<E> items) {
			this.items = items.iterator();
			this.matched = items.size();
		}

		@Override
		public boolean hasNext() {
			// failRead is checked on every call, before closed, so setting it after the cursor was
			// opened makes the next hasNext throw even on a closed cursor.
			if (failRead != null) {
				throw failRead;
			}
			// Once closed, hasNext is false even with items left; next does not check closed.
			return !closed && items.hasNext();
		}

		@Override
		public E next() {
			return items.next();
		}

		@Override
		public void close() {
			closed = true;
		}

		@Override
		public boolean requestCancellation() {
			// Always answers true and only records the request.
			cancelled = true;
			return true;
		}

		@Override
		public void select(Demand demand) {
			this.demand = demand;
		}

		@Override
		public String getIndexName() {
			return "memory";
		}

		@Override
		public long getSourceRowsScannedActual() {
			// Counts the dataset's whole statement list however much has been read, also for
			// context and triple-term cursors. For the alice read that gives scanned 2, matched 1
			// and filtered 2 - 1 = 1.
			return statements.size();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return matched;
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return statements.size() - matched;
		}
	}
}
