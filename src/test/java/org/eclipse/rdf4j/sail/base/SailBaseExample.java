/*
 * The README's example: a caller's in-memory store read through the statement sources, and a
 * dataset lifetime that waits for its last cursor.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Node;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Quad;
import org.eclipse.rdf4j.sail.base.MemoryDataset.Triple;

import static org.eclipse.rdf4j.sail.base.MemoryDataset.readAll;

/**
 * Walks through the read paths in turn. A source over a committed store reads (? knows alice) and
 * reports whether its dataset closed. A union of that dataset with pending changes is then read
 * for statements, contexts, a count and offered orders. The committed dataset alone is read in
 * subject order. Last, a DatasetLifetime is closed while a cursor it opened is still unread, and
 * that cursor is then drained.
 */
public class SailBaseExample {

	public static void main(String[] args) {
		Node alice = new Node("alice"), bob = new Node("bob"), carol = new Node("carol"), dan = new Node("dan");
		Node knows = new Node("knows"), work = new Node("work"), home = new Node("home");
		// carolKnowsAlice has a null context, so it sits outside the named contexts work and home.
		MemoryDataset committed = new MemoryDataset(
				List.of(new Quad(bob, knows, alice, work), new Quad(alice, knows, bob, home),
						new Quad(carol, knows, alice, null)),
				List.of(new Triple(alice, knows, bob)));
		SailStore store = committed.store();

		List<Statement> read = readAll(new SailStoreStatementSource(store).getStatements(null, knows, alice));
		System.out.println("Sketch read of (? knows alice): " + read + "; its dataset closed: " + committed.closed);

		Quad danKnowsAlice = new Quad(dan, knows, alice, home);
		Quad carolKnowsBob = new Quad(carol, knows, bob, work);
		MemoryDataset added = new MemoryDataset(List.of(carolKnowsBob), List.of());
		MemoryDataset approved = new MemoryDataset(List.of(danKnowsAlice), List.of());
		// carolKnowsBob is both in the first dataset and in the set passed third, while
		// danKnowsAlice sits only in the second dataset.
		SailDatasetImpl changes = new SailDatasetImpl(added, approved, Set.of(carolKnowsBob));
		ValueFactory vf = store.getValueFactory();
		SailDatasetTripleTermSource pending = new SailDatasetTripleTermSource(vf,
				new UnionSailDataset(committed, changes));
		System.out.println("With changes, (? knows ?): " + readAll(pending.getStatements(null, knows, null)));
		System.out.println("With changes, contexts: " + readAll(pending.getContextIDs()));
		System.out.println("With changes, count of (? knows alice): "
				+ pending.getStatementCount(null, knows, alice));
		// SailDatasetTripleTermSourceTest expects no orders while changes are pending, and subject
		// order only from the committed-only source printed next.
		System.out.println("With changes, orders offered: " + pending.getSupportedOrders(null, knows, null));
		SailDatasetTripleTermSource plain = new SailDatasetTripleTermSource(vf, committed);
		System.out.println("Committed only, orders offered: " + plain.getSupportedOrders(null, knows, null)
				+ ", ordered by subject: " + readAll(plain.getStatements(StatementOrder.S, null, knows, null)));

		DatasetLifetime lifetime = new DatasetLifetime(
				abandoned -> System.out.println("Lifetime: dataset disposed (abandoned: " + abandoned + ")"));
		CloseableIteration<? extends Statement> cursor = lifetime.open(() -> committed.getStatements(null, null, null));
		// The lifetime is closed before the cursor is read, so the order of the printed lines
		// shows whether disposal comes at close or after the read.
		lifetime.close(false);
		System.out.println("Lifetime: closed with a cursor open; reading the cursor to its end");
		System.out.println("Lifetime: cursor read " + readAll(cursor).size() + " statements");
	}
}
