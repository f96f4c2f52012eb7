/*
 * The source and dataset that a restriction plan reads.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;

/**
 * Pairs a source with the dataset behind it. The dataset is kept as a plain Object, so a reader
 * casts it to the type it expects. Both fields are final and set only by the constructor.
 */
public final class StatementRestrictionSourceView {
	private final NativeTripleTermSource source;
	private final Object dataset;

	public StatementRestrictionSourceView(NativeTripleTermSource source, Object dataset) {
		this.source = source;
		this.dataset = dataset;
	}

	public NativeTripleTermSource getSource() {
		return source;
	}

	public Object getDataset() {
		return dataset;
	}
}
