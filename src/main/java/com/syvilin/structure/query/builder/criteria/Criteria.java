package com.syvilin.structure.query.builder.criteria;

import com.syvilin.structure.query.builder.Buildable;

/**
 * A generic criteria clause.
 */
public interface Criteria {

    /**
     * The criteria builder interface.
     */
    interface Builder extends Buildable<Criteria> {
    }

    /**
     * A builder which does not build a {@link Criteria} at all.
     */
    Builder NULL_BUILDER = new Builder() {
        @Override
        public Criteria build() {
            // NotCriteria starts with this builder, so a NOT given no child builds with a null
            // criteria.
            return null;
        }
    };
}
