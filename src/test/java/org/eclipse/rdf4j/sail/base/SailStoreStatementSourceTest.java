/*
 * Tests of sketch reads: a dataset of its own for every query, closed with its cursor, and store
 * failures reported as sketch failures after clean-up.
 */
package org.eclipse.rdf4j.sail.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.eclipse.rdf4j.sail.base.MemoryDataset.readAll;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchStatementSourceException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Node;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Quad;
import org.junit.jupiter.api.Test;

/**
 * Checks SailStoreStatementSource over a store made from one MemoryDataset that counts its
 * openings and records closing, cancellation and its last cursor. Each getStatements call is
 * expected to open a fresh dataset and tie its close to the returned cursor. That holds whether
 * the cursor is drained, cancelled and closed, or fails.
 */
class SailStoreStatementSourceTest {
	private final Node alice = new Node("alice"), bob = new Node("bob"), knows = new Node("knows");
	private final Quad aliceKnowsBob = new Quad(alice, knows, bob, new Node("work"));
	private final MemoryDataset dataset = new MemoryDataset(
			List.of(aliceKnowsBob, new Quad(bob, knows, alice, null)), List.of());
	private final SailStoreStatementSource source = new SailStoreStatementSource(dataset.store());

	@Test
	void eachQueryReadsItsOwnDatasetAndClosesIt() {
		// The context work matches aliceKnowsBob only, and draining the cursor closes both the
		// cursor and its dataset.
		assertEquals(List.of(aliceKnowsBob), readAll(source.getStatements(null, knows, null, aliceKnowsBob.context())));
		assertTrue(dataset.closed);
		assertTrue(dataset.lastCursor().closed);

		CloseableIteration<? extends Statement> open = source.getStatements(null, knows, null);
		// The second call opens a second dataset, which stays open while its cursor is unread.
		assertEquals(2, dataset.opened);
		assertFalse(dataset.closed);
		// Cancellation is requested through CooperativeCancellation and reaches the dataset's
		// cursor; a later close closes the dataset and leaves hasNext false.
		assertTrue(((CooperativeCancellation) open).requestCancellation());
		assertTrue(dataset.lastCursor().cancelled);
		open.close();
		assertTrue(dataset.closed);
		assertFalse(open.hasNext());
	}

	@Test
	void storeFailuresAreReportedAfterClosingWhatWasOpened() {
		dataset.failOpen = new SailException("open");
		// An open failure becomes a SketchStatementSourceException carrying the SailException, and
		// the dataset that was opened is left closed.
		SketchStatementSourceException failure = assertThrows(SketchStatementSourceException.class,
				() -> source.getStatements(null, null, null));
		assertSame(dataset.failOpen, failure.getCause());
		assertTrue(dataset.closed);

		dataset.failOpen = null;
		CloseableIteration<? extends Statement> statements = source.getStatements(null, null, null);
		dataset.failRead = new SailException("read");
		// A read failure surfaces at hasNext and leaves both the cursor and the dataset closed.
		assertThrows(SketchStatementSourceException.class, statements::hasNext);
		assertTrue(dataset.lastCursor().closed);
		assertTrue(dataset.closed);
	}
}
