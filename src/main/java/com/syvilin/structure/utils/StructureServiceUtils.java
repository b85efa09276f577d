/*
 * Helpers for structure JSON and queries. One makes sure a JSON object carries a meta map. The
 * other copies a query and gives a default value to every basic criterion that has none. The copy
 * is rebuilt from the query's JSON form and then filled in by a recursive walk. The walk descends
 * through n-ary groups and NOT wrappers down to the basic criteria.
 */
package com.syvilin.structure.utils;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.query.builder.criteria.NAryCriteria;
import com.syvilin.structure.query.builder.criteria.NotCriteria;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructureServiceUtils {

    /**
     * Adds an empty HashMap under "meta" only when the key is absent. A key present with a null
     * value returns null. A value that is not a Map makes the cast throw ClassCastException.
     */
    public static Map<String, Object> getOrCreateMeta(Map<String, Object> jsonObject) {
        if (!jsonObject.containsKey(StructureConstants.META_PROP)) {
            jsonObject.put(StructureConstants.META_PROP, new HashMap<>());
        }
        return (Map<String, Object>) jsonObject.get(StructureConstants.META_PROP);
    }

    public static StructureQuery cloneWithDefaultValue(StructureQuery query, String defaultValue) {
        StructureQuery expansionQuery =  StructureQuery.fromJson(query.toJson()).build();
        // With a null default, the copy comes back unfilled.
        if (defaultValue != null) {
            addDefaultValueIfMissing(expansionQuery.getCriteria(), defaultValue);
        }
        return expansionQuery;
    }

    /**
     * Depth-first walk. Null entries are skipped, and any Criteria subtype not handled here throws
     * IllegalArgumentException.
     */
    private static void addDefaultValueIfMissing(List<Criteria> criteriaList, String defaultValue) {
        for (Criteria criteria : criteriaList) {
            if (criteria == null) {
                continue;
            } else if (criteria instanceof NAryCriteria) {
                addDefaultValueIfMissing(((NAryCriteria) criteria).getCriteria(), defaultValue);
            } else if (criteria instanceof NotCriteria) {
                // singletonList takes null, so a NOT with no inner criteria is skipped like a null entry.
                addDefaultValueIfMissing(Collections.singletonList(((NotCriteria) criteria).getCriteria()), defaultValue);
            } else if (criteria instanceof BasicCriteria) {
                addDefaultValueIfMissing((BasicCriteria) criteria, defaultValue);
            } else {
                throw new IllegalArgumentException("Unknown criteria type " + criteria.getClass().getSimpleName());
            }
        }
    }

    private static void addDefaultValueIfMissing(BasicCriteria criteria, String defaultValue) {
        // Only a null value is replaced; an empty string or 0 counts as present. This applies to
        // criteria of every type, including isNull and isNotNull, which carry no value.
        if (criteria.getValue() == null) {
            criteria.setValue(defaultValue);
        }
    }
}
