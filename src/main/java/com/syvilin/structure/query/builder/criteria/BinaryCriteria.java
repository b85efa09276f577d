package com.syvilin.structure.query.builder.criteria;

/**
 * A binary criteria.
 */
public interface BinaryCriteria extends Criteria {
}
