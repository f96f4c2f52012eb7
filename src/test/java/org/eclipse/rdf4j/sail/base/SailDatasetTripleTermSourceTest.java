/*
 * Tests of query evaluation reads from a dataset: statements, contexts, triple terms, ordered
 * reads under pending changes, restriction plans and dataset discovery.
 */
package org.eclipse.rdf4j.sail.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.eclipse.rdf4j.sail.base.MemoryDataset.readAll;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.StatementFieldSelection.Demand;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourcePlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourceView;
import org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Node;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Quad;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Triple;
import org.junit.jupiter.api.Test;

/**
 * Checks SailDatasetTripleTermSource over MemoryDataset fixtures that record their last cursor,
 * closing and stability, and that fail on demand. Shared fields build a committed dataset, a
 * second one, an empty one and a change set over the second. Each test wraps these in unions,
 * DelegatingSailDataset and SailDatasetImpl to see which shapes keep exact, ordered or plannable
 * reads. Setting failOpen or failRead before or after a call tells eager failures from failures at
 * the first hasNext.
 */
class SailDatasetTripleTermSourceTest {
	private final ValueFactory vf = new ValueFactory() {
	};
	private final Node alice = new Node("alice"), bob = new Node("bob"), carol = new Node("carol");
	private final Node knows = new Node("knows"), work = new Node("work"), home = new Node("home");
	private final Quad bobKnowsAlice = new Quad(bob, knows, alice, work);
	private final Quad aliceKnowsBob = new Quad(alice, knows, bob, home);
	private final Quad carolKnowsAlice = new Quad(carol, knows, alice, null);
	private final Quad carolKnowsBob = new Quad(carol, knows, bob, work);
	private final Triple aliceKnowsBobTerm = new Triple(alice, knows, bob);
	/**
	 * Three quads over work, home and a null context, and a triple-term list holding
	 * aliceKnowsBobTerm twice so that tripleTermsAreReportedOnce has a duplicate to drop.
	 */
	private final MemoryDataset committed = new MemoryDataset(List.of(bobKnowsAlice, aliceKnowsBob, carolKnowsAlice),
			List.of(aliceKnowsBobTerm, new Triple(bob, knows, alice), aliceKnowsBobTerm));
	private final MemoryDataset other = new MemoryDataset(List.of(carolKnowsBob), List.of());
	private final MemoryDataset empty = new MemoryDataset(List.of(), List.of());
	/**
	 * carolKnowsBob is both in the first dataset and in the set passed third; the orders test
	 * treats a SailDatasetImpl as pending even when that set is empty.
	 */
	private final SailDatasetImpl changes = new SailDatasetImpl(other, empty, Set.of(carolKnowsBob));

	/** Reads its statements unchanged, so a stable delegate keeps the relation stable. */
	private static final class Preserving extends DelegatingSailDataset implements StatementPreservingSailDataset {
		Preserving(SailDataset delegate) {
			super(delegate);
		}
	}

	private SailDatasetTripleTermSource source(SailDataset dataset) {
		return new SailDatasetTripleTermSource(vf, dataset);
	}

	@Test
	void statementReadsGoThroughUnionAndChangesWithDemandOnlyForStableExactSources() {
		MemoryDataset approved = new MemoryDataset(List.of(carolKnowsBob), List.of());
		SailDatasetTripleTermSource source = source(new UnionSailDataset(committed,
				new SailDatasetImpl(new MemoryDataset(List.of(aliceKnowsBob, carolKnowsAlice), List.of()), approved,
						Set.of(aliceKnowsBob))));
		// With contexts {work, null}, aliceKnowsBob (home) is filtered out, carolKnowsAlice comes
		// once from each side because the union keeps repeats, and carolKnowsBob comes from the
		// approved dataset.
		assertEquals(List.of(bobKnowsAlice, carolKnowsAlice, carolKnowsAlice, carolKnowsBob),
				readAll(source.getStatements(null, null, null, new Resource[] { work, null })));
		// The two sides hold six knows quads in all, but the count is five, so one of the six is
		// not counted.
		assertEquals(5, source.getStatementCount(null, knows, null));
		assertTrue(source.hasStatements(carol, null, bob));
		assertFalse(source.hasStatements(bob, null, bob));

		Demand demand = new Demand(true, false, true, false);
		readAll(source(committed).getStatementsForEvaluation(demand, null, knows, null));
		// A plain source over a single dataset hands the caller's Demand object to the dataset's
		// cursor unchanged.
		assertSame(demand, committed.lastCursor().demand);
		// An anonymous subclass with no overrides is enough for the source to drop the demand, so
		// the cursor records null.
		readAll(new SailDatasetTripleTermSource(vf, committed) {
		}.getStatementsForEvaluation(demand, null, knows, null));
		assertNull(committed.lastCursor().demand);
	}

	@Test
	void storeFailuresBecomeQueryEvaluationFailures() {
		SailDatasetTripleTermSource source = source(committed);
		committed.failOpen = new SailException("open");
		// An open failure is thrown at the call itself, wrapped with the original SailException as
		// its cause; a read failure set after the cursor is returned surfaces only at hasNext.
		assertSame(committed.failOpen,
				assertThrows(QueryEvaluationException.class, () -> source.getStatements(null, null, null))
						.getCause());
		assertThrows(QueryEvaluationException.class, () -> source.getStatementCount(null, null, null));
		assertThrows(QueryEvaluationException.class, () -> source.hasStatements(null, null, null));

		committed.failOpen = null;
		CloseableIteration<? extends Statement> statements = source.getStatements(null, null, null);
		committed.failRead = new SailException("read");
		assertThrows(QueryEvaluationException.class, statements::hasNext);
	}

	@Test
	void contextsAreCapturedAndReportedOnceWithoutNulls() {
		// committed yields work, home and a null context, and other yields work again; the result
		// keeps first-seen order and drops both the null and the repeat.
		assertEquals(List.of(work, home), readAll(source(new UnionSailDataset(committed, other)).getContextIDs()));

		// The capturer maps work to null and home to work, so the null is dropped and only work
		// remains.
		committed.capturer = value -> value.equals(work) ? null : work;
		assertEquals(List.of(work), readAll(source(committed).getContextIDs()));

		CloseableIteration<? extends Resource> contexts = source(committed).getContextIDs();
		committed.failRead = new SailException("read");
		assertThrows(QueryEvaluationException.class, contexts::hasNext);
		// A read failure on the context cursor also closes the dataset cursor beneath it.
		assertTrue(committed.lastCursor().closed);
	}

	@Test
	void tripleTermsAreReportedOnce() {
		SailDatasetTripleTermSource source = source(committed);
		assertEquals(List.of(aliceKnowsBobTerm, new Triple(bob, knows, alice)),
				readAll(source.getTripleTerms(null, knows, null)));
		// No triple term has subject carol, and the source is expected to return an EmptyIteration
		// instance for it.
		assertInstanceOf(EmptyIteration.class, source.getTripleTerms(carol, null, null));
	}

	@Test
	void orderedReadsAreWithheldWhileChangesArePending() {
		SailDatasetTripleTermSource plain = source(new DelegatingSailDataset(committed));
		// A plain DelegatingSailDataset passes committed's subject order and comparator through,
		// and the subject-ordered read gives alice, bob, carol.
		assertEquals(Set.of(StatementOrder.S), plain.getSupportedOrders(null, null, null));
		assertSame(committed.getComparator(), plain.getComparator());
		assertEquals(List.of(aliceKnowsBob, bobKnowsAlice, carolKnowsAlice),
				readAll(plain.getStatements(StatementOrder.S, null, knows, null)));

		// Every shape that reaches a SailDatasetImpl counts as pending, whether directly, in a
		// union or behind a delegate, and so does one whose third set is empty.
		for (SailDataset pending : List.of(changes, new UnionSailDataset(committed, changes),
				new DelegatingSailDataset(changes), new SailDatasetImpl(committed, other, Set.of()))) {
			SailDatasetTripleTermSource source = source(pending);
			assertThrows(QueryEvaluationException.class,
					() -> source.getStatements(StatementOrder.S, null, null, null));
			// Pending sources offer no orders and no comparator, and an ordered read throws rather
			// than returning unordered statements.
			assertEquals(Set.of(), source.getSupportedOrders(null, null, null));
			assertNull(source.getComparator());
		}

		Set<Statement> deprecated = new HashSet<>();
		SailDatasetTripleTermSource preparing = source(new SailDatasetImpl(committed, empty, deprecated));
		// Between beginPreparation and endPreparation the pending flag stays false even after the
		// deprecated set gains a statement; it turns true only once preparation ends.
		preparing.beginPreparation();
		assertFalse(preparing.hasPendingStatementChanges());
		deprecated.add(aliceKnowsBob);
		assertFalse(preparing.hasPendingStatementChanges());
		preparing.endPreparation();
		assertTrue(preparing.hasPendingStatementChanges());
	}

	@Test
	void restrictionPlansOnlyForStableExactSources() {
		SailDatasetTripleTermSource source = source(committed);
		StatementRestrictionSourcePlan plan = source.prepareStatementRestriction(new StatementPattern(), null, null);
		StatementRestrictionSourceView view = plan.viewFor("first");
		// viewFor returns one shared view whatever key it is given, tied back to this source and
		// to the dataset itself.
		assertSame(view, plan.viewFor("second"));
		assertSame(source, view.getSource());
		assertSame(committed, view.getDataset());
		assertNotNull(source.prepareGraphRestriction(new Graph(), null, null));
		assertNotNull(source.preparePathRestriction(new OriginalPathDescriptor(), null, null));
		assertNotNull(source(new UnionSailDataset(committed, new Preserving(other)))
				.prepareStatementRestriction(null, null, null));

		// Subclassing the source, putting a plain DelegatingSailDataset in a union, or placing an
		// unstable dataset under Preserving each make a planning call return null.
		assertNull(new SailDatasetTripleTermSource(vf, committed) {
		}.prepareStatementRestriction(null, null, null));
		assertNull(source(new UnionSailDataset(committed, new DelegatingSailDataset(other)))
				.prepareGraphRestriction(null, null, null));
		other.stable = false;
		assertNull(source(new Preserving(other)).preparePathRestriction(null, null, null));
	}

	@Test
	void datasetsAreFoundThroughUnionsAndTransparentWrappersOnly() {
		// Datasets are found through unions and transparent delegates, and a dataset that appears
		// twice is listed once.
		assertEquals(List.of(committed, other), source(new UnionSailDataset(committed,
				new DelegatingSailDataset(other))).getDatasets(MemoryDataset.class));
		assertEquals(List.of(committed), source(new UnionSailDataset(committed, committed))
				.getDatasets(MemoryDataset.class));

		DelegatingSailDataset opaque = new DelegatingSailDataset(other) {
			@Override
			public boolean isStatementAccessTransparent() {
				return false;
			}
		};
		// One opaque wrapper or SailDatasetImpl anywhere in the union empties the whole result,
		// not only its own branch.
		assertEquals(List.of(), source(new UnionSailDataset(committed, opaque)).getDatasets(MemoryDataset.class));
		assertEquals(List.of(), source(new UnionSailDataset(committed, changes)).getDatasets(MemoryDataset.class));
	}

	@Test
	void unionClosesBothSidesWhenTheLeftFails() {
		DelegatingSailDataset failing = new DelegatingSailDataset(committed) {
			@Override
			public void close() {
				throw new SailException("close");
			}
		};
		// The left side's close failure propagates, yet the right side is still closed.
		assertThrows(SailException.class, () -> new UnionSailDataset(failing, other).close());
		assertTrue(other.closed);
	}
}
