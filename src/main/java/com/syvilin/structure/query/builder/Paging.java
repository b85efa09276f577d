/*
 * Holds a page number and page length for a query, read from and written to JSON under the keys
 * page and length. Instances come only from the nested builder and can be changed afterwards
 * through the setters.
 */
package com.syvilin.structure.query.builder;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class Paging {

    @JsonProperty("page")
    private int page;

    @JsonProperty("length")
    private int length;

    /**
     * Copies both values as they are; a value the builder never set stays 0, and since the fields
     * are primitives, that 0 is still written to JSON.
     */
    private Paging(Builder builder) {
        this.page = builder.page;
        this.length = builder.length;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getPage() {
        return page;
    }

    public int getLength() {
        return length;
    }

    @JsonProperty("page")
    public void setPage(int page) {
        this.page = page;
    }

    @JsonProperty("length")
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * StructureQuery.Builder creates this builder on the first page or pageLength call and fills
     * it from there.
     */
    public static final class Builder implements Buildable<Paging> {

        @JsonProperty("page")
        private int page;

        @JsonProperty("length")
        private int length;

        private Builder() {
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder length(int length) {
            this.length = length;
            return this;
        }

        @Override
        public Paging build() {
            return new Paging(this);
        }
    }
}
