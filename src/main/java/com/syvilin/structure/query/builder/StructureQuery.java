/*
 * Models a query over a named type, with an optional id, count flag, criteria tree, nested
 * expansion queries, paging and sorting, and converts it to and from JSON. Queries are put
 * together through the nested Builder, either by hand or by Jackson from JSON text or generic
 * maps. Build then turns each nested builder into its finished object. One shared mapper serves
 * both directions, and keys it does not recognise are kept in a map that getUnmapped reads.
 */
package com.syvilin.structure.query.builder;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.query.builder.criteria.CriteriaDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A builder for queries.
 * <p>
 * Example:
 * <pre>
 *   ...
 *   String query = StructureQuery.builder()
 *       .type("Order")
 *       .page(0)
 *       .pageLength(100)
 *       .sortColumn("LastDate")
 *       .sortDirection("desc")
 *       .criteria(
 *           BasicCriteria.builder()
 *               .member("Status")
 *               .type("null").value(false),
 *           AndCriteria.builder()
 *               .criteria(
 *                   BasicCriteria.builder()
 *                       .member("LastAction")
 *                       .type("eq").value("Session Open"),
 *                   BasicCriteria.builder()
 *                       .member("LastDate")
 *                       .type("gt").value(LocalDate.now())
 *                       .caseInSensitive(true)))
 *       .expansions(
 *           StructureQuery.builder()
 *               .member("Customer")
 *               .criteria(
 *                   BasicCriteria.builder()
 *                       .member("Name")
 *                       .type("contains").value("aCustomerName")))
 *       .build()
 *       .toJson();
 *   </pre>
 * </p>
 */
public final class StructureQuery {

    /**
     * Configured once: unknown keys do not fail reading, and null fields are left out when
     * writing, so a query without paging or sorting produces no such keys.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @JsonProperty("type")
    private String type;

    @JsonProperty("member")
    private String member;

    @JsonProperty("id")
    private String id;

    /**
     * Boxed so that an unset flag is null and therefore omitted, rather than written as false.
     */
    @JsonProperty("count")
    private Boolean count;

    @JsonProperty("criteria")
    private List<Criteria> criteria;

    @JsonProperty("expansions")
    private List<StructureQuery> expansions;

    @JsonProperty("paging")
    private Paging paging;

    @JsonProperty("sorting")
    private Sorting sorting;

    /**
     * Extra properties collected by the builder's any-setter; this is the same map object the
     * builder holds, not a copy.
     */
    @JsonAnyGetter
    @JsonIgnore
    private Map<String, Object> unmapped;

    /**
     * Builds the nested parts here: criteria and expansion builders go through
     * Buildable.Utils.build, and paging and sorting are built only when the builder created them,
     * so absent ones stay null. Because the builder's map is assigned directly, building one
     * builder twice gives two queries that share the same unmapped map.
     */
    private StructureQuery(Builder builder) {
        this.type = builder.type;
        this.member = builder.member;
        this.id = builder.id;
        this.count = builder.count;
        this.criteria = Buildable.Utils.build(builder.criteria);
        this.expansions = Buildable.Utils.build(builder.expansions);
        if (builder.sorting != null) {
            this.sorting = builder.sorting.build();
        }
        if (builder.paging != null) {
            this.paging = builder.paging.build();
        }
        this.unmapped = builder.unmapped;
    }

    /**
     * Creates a {@link StructureQuery} builder from the given JSON.
     *
     * @param json the query JSON
     * @return the builder
     */
    public static Builder fromJson(String json) {
        // Reading targets the Builder rather than the query, so criteria pass through
        // CriteriaDeserializer and the caller must still call build.
        try {
            return MAPPER.readValue(json, Builder.class);
        } catch (IOException e) {
            // Jackson reports parse and mapping errors as IOExceptions; they are rethrown
            // unchecked with the offending JSON in the message.
            throw new IllegalArgumentException(String.format("Could not deserialize query.\n%s", json), e);
        }
    }

    /**
     * Creates a {@link StructureQuery} builder from the given generic data objects. The query may contain generic data maps and lists which
     * will be converted to a query like:
     * <pre>
     *  {
     *      "member": "SAP-Number",
     *      "type": "eq",
     *      "value": 12345
     *  }
     * </pre>
     *
     * @param generics generic data objects
     * @return the builder
     */
    public static Builder fromGenerics(Map<String, Object> generics) {
        try {
            // Maps the in-memory maps and lists by the same rules as fromJson, including the
            // criteria deserializer, without going through a JSON string.
            return MAPPER.convertValue(generics, Builder.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Could not deserialize query.\n%s", generics), e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gets a property which is specified in the json but not mapped to a specific property in this object.
     *
     * @param member property name
     * @param type   expected value type
     * @param <T>    value type
     * @return property value (or {@code null} if the property was not found)
     */
    public <T> T getUnmapped(String member, Class<T> type) {
        // Values are stored as Jackson produced them, so the requested type must match exactly: a
        // JSON 5 is read as Integer, and asking for Long.class then throws ClassCastException. A
        // missing key and an explicit null both give null.
        Object value = this.unmapped.get(member);
        if (value == null) {
            return null;
        } else {
            return type.cast(value);
        }
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The checked exception becomes an unchecked one with its cause kept, so callers need
            // no throws clause.
            throw new IllegalStateException("Could not serialize query.", e);
        }
    }

    public String getType() {
        return type;
    }

    public String getMember() {
        return member;
    }

    public String getId() {
        return id;
    }

    public Boolean getCount() {
        return count;
    }

    public List<Criteria> getCriteria() {
        return criteria;
    }

    public List<StructureQuery> getExpansions() {
        return expansions;
    }

    public Paging getPaging() {
        return paging;
    }

    public Sorting getSorting() {
        return sorting;
    }

    public Map<String, Object> getUnmapped() {
        return unmapped;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("member")
    public void setMember(String member) {
        this.member = member;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("count")
    public void setCount(Boolean count) {
        this.count = count;
    }

    @JsonProperty("criteria")
    public void setCriteria(List<Criteria> criteria) {
        this.criteria = criteria;
    }

    @JsonProperty("expansions")
    public void setExpansions(List<StructureQuery> expansions) {
        this.expansions = expansions;
    }

    @JsonProperty("paging")
    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    @JsonProperty("sorting")
    public void setSorting(Sorting sorting) {
        this.sorting = sorting;
    }

    @JsonIgnore
    public void setUnmapped(Map<String, Object> unmapped) {
        this.unmapped = unmapped;
    }

    /**
     * Mutable collector for a query, and also the object Jackson fills when reading, using the
     * same JSON keys as the query. Its methods return this for chaining, and the list methods
     * append rather than replace.
     */
    public static final class Builder implements Buildable<StructureQuery> {

        @JsonProperty("type")
        private String type;

        @JsonProperty("member")
        private String member;

        @JsonProperty("id")
        private String id;

        @JsonProperty("count")
        private Boolean count;

        /**
         * The custom deserializer picks an And, Or, Not or Basic criteria builder from each
         * element's keys, because the list type alone does not tell Jackson which builder to
         * create.
         */
        @JsonProperty("criteria")
        @JsonDeserialize(using = CriteriaDeserializer.class)
        private List<Criteria.Builder> criteria;

        /**
         * Each expansion is read as a full nested Builder, so an expansion can carry its own
         * criteria, paging, sorting and further expansions.
         */
        @JsonProperty("expansions")
        private List<Builder> expansions;

        @JsonProperty("paging")
        private Paging.Builder paging;

        @JsonProperty("sorting")
        private Sorting.Builder sorting;

        /**
         * Any JSON key without a matching field is stored here in input order, so unknown keys are
         * kept instead of dropped.
         */
        @JsonAnySetter
        private final Map<String, Object> unmapped = new LinkedHashMap<>();

        private Builder() {
            // The lists start empty so that criteria and expansions can append without null
            // checks.
            this.criteria = new ArrayList<>();
            this.expansions = new ArrayList<>();
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder member(String member) {
            this.member = member;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder count(Boolean count) {
            this.count = count;
            return this;
        }

        public Builder page(int page) {
            // The paging builder is created on first use, so page and pageLength may be called in
            // either order, and a query that calls neither has no paging at all.
            if (paging == null) {
                paging = Paging.builder();
            }
            paging.page(page);
            return this;
        }

        public Builder pageLength(int length) {
            if (paging == null) {
                paging = Paging.builder();
            }
            paging.length(length);
            return this;
        }

        public Builder sortColumn(String sortColumn) {
            // Same lazy creation as for paging: no sorting object exists unless one of the sort
            // methods is called.
            if (sorting == null) {
                sorting = Sorting.builder();
            }
            sorting.sortColumn(sortColumn);
            return this;
        }

        public Builder sortDirection(String sortDirection) {
            if (sorting == null) {
                sorting = Sorting.builder();
            }
            sorting.sortDirection(sortDirection);
            return this;
        }

        public Builder criteria(Criteria.Builder... criteriaBuilders) {
            // Appends, so repeated calls add up: criteria(a) followed by criteria(b, c) leaves
            // three entries in the order a, b, c.
            this.criteria.addAll(Arrays.asList(criteriaBuilders));
            return this;
        }

        public Builder expansions(Builder... expansionBuilders) {
            this.expansions.addAll(Arrays.asList(expansionBuilders));
            return this;
        }

        @Override
        public StructureQuery build() {
            return new StructureQuery(this);
        }
    }
}
