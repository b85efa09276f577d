/*
 * Wraps a single child criteria under the NOT key. Unlike AND and OR, its value is one object
 * rather than a list, and CriteriaDeserializer reads it that way.
 */
package com.syvilin.structure.query.builder.criteria;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A NOT-criteria negating another criteria.
 * <p>Example:
 * <pre>
 *  {
 *      "NOT": { "member": "Name", "type": "contains", "value": "ACME" }
 *  }
 * </pre>
 * </p>
 */
public final class NotCriteria implements Criteria {

    public static final String PROPERTY_KEY = "NOT";

    @JsonProperty(NotCriteria.PROPERTY_KEY)
    private Criteria criteria;

    private NotCriteria(Builder builder) {
        // The child is built here; without a criteria call, the default NULL_BUILDER yields null,
        // which the query mapper then omits.
        this.criteria = builder.criteria.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Criteria getCriteria() {
        return criteria;
    }

    @JsonProperty(NotCriteria.PROPERTY_KEY)
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public static final class Builder implements Criteria.Builder {

        private Criteria.Builder criteria;

        private Builder() {
            this.criteria = Criteria.NULL_BUILDER;
        }

        /**
         * Replaces rather than appends, so only the last child passed is kept.
         */
        public Builder criteria(Criteria.Builder criteriaBuilder) {
            this.criteria = criteriaBuilder;
            return this;
        }

        @Override
        public Criteria build() {
            return new NotCriteria(this);
        }
    }
}
