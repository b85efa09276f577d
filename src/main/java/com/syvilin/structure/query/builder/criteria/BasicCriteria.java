/*
 * Holds one leaf condition: a member name, an operator type, a value, an optional
 * case-insensitivity flag, and any other keys found in the JSON. CriteriaDeserializer reads every
 * criteria object that has no AND, OR or NOT key into the nested builder, whose any-setter keeps
 * the unknown keys. Build then copies everything into the criteria object, which shares the
 * extra-key map with its builder.
 */
package com.syvilin.structure.query.builder.criteria;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A basic criteria operating on specific member properties.
 */
public final class BasicCriteria implements BinaryCriteria {

    @JsonProperty("member")
    private String member;

    @JsonProperty("type")
    private String type;

    /**
     * Boxed so that leaving it unset yields null, which the query mapper omits instead of writing
     * false.
     */
    @JsonProperty("caseInSensitive")
    private Boolean caseInSensitive;

    /**
     * Typed as Object, so any value the caller or Jackson supplies is stored as it is, for example
     * the boolean false in the query builder's null check.
     */
    @JsonProperty("value")
    private Object value;

    /**
     * Keys of the source JSON that have no field of their own; this is the same map the builder
     * filled, not a copy.
     */
    @JsonAnyGetter
    @JsonIgnore
    private Map<String, Object> unmapped;

    private BasicCriteria(Builder builder) {
        this.member = builder.member;
        this.type = builder.type;
        this.caseInSensitive = builder.caseInSensitive;
        this.value = builder.value;
        this.unmapped = builder.unmapped;
    }

    public static BasicCriteria.Builder builder() {
        return new BasicCriteria.Builder();
    }

    public String getMember() {
        return member;
    }

    public String getType() {
        return type;
    }

    public Boolean getCaseInSensitive() {
        return caseInSensitive;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, Object> getUnmapped() {
        return unmapped;
    }

    @JsonProperty("member")
    public void setMember(String member) {
        this.member = member;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("caseInSensitive")
    public void setCaseInSensitive(Boolean caseInSensitive) {
        this.caseInSensitive = caseInSensitive;
    }

    @JsonProperty("value")
    public void setValue(Object value) {
        this.value = value;
    }

    @JsonIgnore
    public void setUnmapped(Map<String, Object> unmapped) {
        this.unmapped = unmapped;
    }

    public static final class Builder extends BinaryCriteriaBuilder {

        @JsonProperty("member")
        private String member;

        @JsonProperty("type")
        private String type;

        @JsonProperty("caseInSensitive")
        private Boolean caseInSensitive;

        @JsonProperty("value")
        private Object value;

        /**
         * Collects every JSON key that has no field, keeping input order; it is the only place
         * such keys survive reading.
         */
        @JsonAnySetter
        private final Map<String, Object> unmapped;

        private Builder() {
            this.unmapped = new LinkedHashMap<>();
        }

        public BasicCriteria.Builder member(String member) {
            this.member = member;
            return this;
        }

        public BasicCriteria.Builder type(String type) {
            this.type = type;
            return this;
        }

        public BasicCriteria.Builder caseInSensitive(Boolean caseInSensitive) {
            this.caseInSensitive = caseInSensitive;
            return this;
        }

        public BasicCriteria.Builder value(Object value) {
            this.value = value;
            return this;
        }

        @Override
        public BasicCriteria build() {
            // Narrows the return type to BasicCriteria, so callers that build one directly need no
            // cast.
            return new BasicCriteria(this);
        }
    }
}
