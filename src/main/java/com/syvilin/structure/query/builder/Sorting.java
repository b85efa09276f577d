/*
 * Holds the column and direction used to order query results, serialized under sortColumn and
 * sortDirection. Built through the nested builder, which StructureQuery.Builder creates on the
 * first sortColumn or sortDirection call.
 */
package com.syvilin.structure.query.builder;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class Sorting {

    @JsonProperty("sortColumn")
    private String sortColumn;

    @JsonProperty("sortDirection")
    private String sortDirection;

    /**
     * Either value stays null when only one of the two builder methods was called; the query's
     * mapper then leaves that key out of the JSON.
     */
    private Sorting(Builder builder) {
        this.sortColumn = builder.sortColumn;
        this.sortDirection = builder.sortDirection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    @JsonProperty("sortColumn")
    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    @JsonProperty("sortDirection")
    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public static final class Builder implements Buildable<Sorting> {

        @JsonProperty("sortColumn")
        private String sortColumn;

        @JsonProperty("sortDirection")
        private String sortDirection;

        private Builder() {
        }

        public Builder sortColumn(String sortColumn) {
            this.sortColumn = sortColumn;
            return this;
        }

        /**
         * The direction string is stored as given, with no check of its value, so any text reaches
         * the JSON.
         */
        public Builder sortDirection(String sortDirection) {
            this.sortDirection = sortDirection;
            return this;
        }

        @Override
        public Sorting build() {
            return new Sorting(this);
        }
    }
}
