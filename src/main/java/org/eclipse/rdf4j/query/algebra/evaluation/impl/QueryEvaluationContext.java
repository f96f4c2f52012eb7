/*
 * The context of a query evaluation, taken by restriction planning.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

public interface QueryEvaluationContext {
}
