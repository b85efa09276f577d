/*
 * Connects child criteria with OR, serialized as a list under the OR key. It mirrors AndCriteria:
 * the builder collects child builders, and build turns them into criteria. CriteriaDeserializer
 * fills the builder for an object that has an OR key and no AND key.
 */
package com.syvilin.structure.query.builder.criteria;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvilin.structure.query.builder.Buildable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An OR-criteria connecting other criteria.
 * <p>Example:
 * <pre>
 *  {
 *      "OR": [
 *          { "member": "Name", "type": "contains", "value": "ACME" },
 *          { "member": "LastUpdate", "type": "lt", "value": "2019-10-01" },
 *      ]
 *  }
 * </pre>
 * </p>
 */
public final class OrCriteria implements NAryCriteria {

    /**
     * The key used both when writing and by CriteriaDeserializer to detect this kind; it is
     * checked only after AND, so an object carrying both keys becomes an AND.
     */
    public static final String PROPERTY_KEY = "OR";

    @JsonProperty(OrCriteria.PROPERTY_KEY)
    private List<Criteria> criteria;

    private OrCriteria(Builder builder) {
        this.criteria = Buildable.Utils.build(builder.criteria);
    }

    public static OrCriteria.Builder builder() {
        return new OrCriteria.Builder();
    }

    @Override
    public List<Criteria> getCriteria() {
        return criteria;
    }

    @JsonProperty(OrCriteria.PROPERTY_KEY)
    public void setCriteria(List<Criteria> criteria) {
        this.criteria = criteria;
    }

    public static final class Builder implements Criteria.Builder {

        private final List<Criteria.Builder> criteria;

        private Builder() {
            this.criteria = new ArrayList<>();
        }

        /**
         * One-child form that the deserializer calls for each element; the varargs form below
         * appends several at once and keeps their order.
         */
        public OrCriteria.Builder criteria(Criteria.Builder criteriaBuilder) {
            this.criteria.add(criteriaBuilder);
            return this;
        }

        public OrCriteria.Builder criteria(Criteria.Builder... criteriaBuilders) {
            this.criteria.addAll(Arrays.asList(criteriaBuilders));
            return this;
        }

        @Override
        public Criteria build() {
            return new OrCriteria(this);
        }
    }
}
