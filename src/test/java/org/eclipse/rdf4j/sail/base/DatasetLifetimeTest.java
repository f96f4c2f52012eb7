/*
 * Tests of dataset lifetimes: disposal once after `close` and the last retained cursor, refusals
 * after `close`, and what a retained cursor forwards.
 */
package org.eclipse.rdf4j.sail.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.eclipse.rdf4j.sail.base.MemoryDataset.readAll;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Node;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Quad;
import org.junit.jupiter.api.Test;

/**
 * JUnit gives each test a new instance, so each gets a fresh dataset of two statements without
 * contexts (alice knows bob, bob knows alice) and a fresh lifetime.
 */
class DatasetLifetimeTest {
	private final Node alice = new Node("alice"), bob = new Node("bob"), knows = new Node("knows");
	private final MemoryDataset dataset = new MemoryDataset(
			List.of(new Quad(alice, knows, bob, null), new Quad(bob, knows, alice, null)), List.of());
	private final List<Boolean> disposed = new ArrayList<>();
	/**
	 * The disposer appends the flag it is given, so List.of(true) shows one disposal with true and
	 * an empty list shows none yet.
	 */
	private final DatasetLifetime lifetime = new DatasetLifetime(disposed::add);

	/**
	 * Subject null reads both statements, alice or bob reads one, and knows reads none, because
	 * knows occurs only as a predicate.
	 */
	private CloseableIteration<? extends Statement> open(Node subject) {
		return lifetime.open(() -> dataset.getStatements(subject, null, null));
	}

	@Test
	void disposesOnceAfterCloseAndTheLastCursor() {
		// While the lifetime is open, call runs the read and returns its result, here a size of 2.
		assertEquals(2, lifetime.call(() -> readAll(dataset.getStatements(null, null, null)).size()));
		CloseableIteration<? extends Statement> cursor = open(null);
		// The second close is expected to change nothing: disposal happens once, with true, the
		// flag of the first close. After close, both call and open are expected to throw
		// IllegalStateException.
		lifetime.close(true);
		lifetime.close(false);
		assertThrows(IllegalStateException.class, () -> lifetime.call(() -> 1));
		assertThrows(IllegalStateException.class, () -> open(null));
		assertEquals(List.of(), disposed);
		// The cursor opened before close still reads both statements. Once it is drained, disposal
		// runs with true and the dataset's own cursor is closed.
		assertEquals(2, readAll(cursor).size());
		assertEquals(List.of(true), disposed);
		assertTrue(dataset.lastCursor().closed);
	}

	@Test
	void emptyAndFailedCursorsGiveBackTheirShare() {
		// An empty read comes back as the dataset's EmptyIteration itself, and after close(false)
		// only the alice cursor keeps disposal waiting.
		assertInstanceOf(EmptyIteration.class, open(knows));
		CloseableIteration<? extends Statement> failing = open(alice);
		lifetime.close(false);
		assertEquals(List.of(), disposed);
		// With failRead set, the next hasNext on the dataset's cursor throws. The test expects
		// that SailException to pass through unchanged, disposal to run with false, and the
		// underlying cursor to be closed.
		dataset.failRead = new SailException("read");
		assertThrows(SailException.class, failing::hasNext);
		assertEquals(List.of(false), disposed);
		assertTrue(dataset.lastCursor().closed);
	}

	@Test
	void retainedCursorForwardsCancellationAndReportsUntilClosed() {
		CloseableIteration<? extends Statement> cursor = open(alice);
		// For subject alice the dataset's cursor reports 2 rows scanned (the whole list), 1
		// matched and 2 - 1 = 1 filtered; the test expects the retained cursor to report the same.
		IndexReportingIterator report = (IndexReportingIterator) cursor;
		assertEquals("memory", report.getIndexName());
		assertEquals(List.of(2L, 1L, 1L), List.of(report.getSourceRowsScannedActual(),
				report.getSourceRowsMatchedActual(), report.getSourceRowsFilteredActual()));
		// Cancellation is expected to reach the dataset's cursor. After close it is expected to
		// return false, although the dataset's cursor always answers true.
		assertTrue(((CooperativeCancellation) cursor).requestCancellation());
		assertTrue(dataset.lastCursor().cancelled);
		cursor.close();
		assertFalse(((CooperativeCancellation) cursor).requestCancellation());
	}

	@Test
	void cursorsOpenedAfterCursorsCloseBeforeOwnerAreNotRetained() {
		// After this call, open is expected to return the dataset's cursor itself, and close(true)
		// to dispose at once while that cursor is still open.
		lifetime.cursorsCloseBeforeOwner();
		CloseableIteration<? extends Statement> cursor = open(alice);
		assertSame(dataset.lastCursor(), cursor);
		lifetime.close(true);
		assertEquals(List.of(true), disposed);
		assertThrows(IllegalStateException.class, () -> open(alice));
	}
}
