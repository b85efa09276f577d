package com.syvilin.structure.query.builder.criteria;

/**
 * Base class for binary criteria builders.
 */
abstract class BinaryCriteriaBuilder implements Criteria.Builder {
}
