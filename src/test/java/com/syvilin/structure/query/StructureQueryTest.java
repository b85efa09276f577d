/*
 * Tests that a structure query read from JSON writes back the same text, and that the reader tells
 * AND, OR, NOT and basic criteria apart. One JSON string nests an AND over a basic criterion and
 * an OR, whose branches are a NOT and an isNull criterion carrying the extra key string; it also
 * holds an expansion, paging, sorting and an unknown top-level key tag.
 */
package com.syvilin.structure.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.AndCriteria;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.NotCriteria;
import com.syvilin.structure.query.builder.criteria.OrCriteria;

import org.junit.jupiter.api.Test;

class StructureQueryTest {

    /**
     * The key order here is the order toJson must produce, since the round trip compares whole
     * strings.
     */
    private static final String JSON = "{\"type\":\"order\",\"criteria\":[{\"AND\":[{\"member\":\"$.status\",\"type\":\"eq\",\"value\":\"open\"},"
            + "{\"OR\":[{\"NOT\":{\"member\":\"$.total\",\"type\":\"lt\",\"value\":5}},{\"member\":\"$.vip\",\"type\":\"isNull\",\"string\":true}]}]}],"
            + "\"expansions\":[{\"member\":\"lines\",\"criteria\":[{\"member\":\"$.orderId\",\"type\":\"eq\"}],\"expansions\":[]}],"
            + "\"paging\":{\"page\":2,\"length\":10},\"sorting\":{\"sortColumn\":\"$.total\",\"sortDirection\":\"desc\"},\"tag\":\"x\"}";

    @Test
    void jsonRoundTripKeepsCriteriaExpansionsPagingSortingAndUnmappedKeys() {
        StructureQuery query = StructureQuery.fromJson(JSON).build();

        assertThat(query.toJson()).isEqualTo(JSON);
        assertThat(query.getUnmapped("tag", String.class)).isEqualTo("x");
        assertThat(query.getExpansions().get(0).getMember()).isEqualTo("lines");
    }

    @Test
    void deserializerTellsCriteriaApartByTheirKeys() {
        AndCriteria and = (AndCriteria) StructureQuery.fromJson(JSON).build().getCriteria().get(0);
        OrCriteria or = (OrCriteria) and.getCriteria().get(1);
        NotCriteria not = (NotCriteria) or.getCriteria().get(0);
        BasicCriteria vip = (BasicCriteria) or.getCriteria().get(1);

        assertThat(((BasicCriteria) and.getCriteria().get(0)).getValue()).isEqualTo("open");
        assertThat(((BasicCriteria) not.getCriteria()).getMember()).isEqualTo("$.total");
        // Keys that a basic criterion does not map are kept in its unmapped map, with their JSON
        // types.
        assertThat(vip.getUnmapped()).containsEntry("string", true);
        // criteria must be an array; an object there makes fromJson itself throw, before build is
        // reached.
        assertThatThrownBy(() -> StructureQuery.fromJson("{\"criteria\": {\"member\": \"$.a\"}}"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
