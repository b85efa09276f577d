/*
 * Builds an independent copy of a structure query by serialising it to JSON and rebuilding it,
 * then optionally fills in missing criterion values with a default. The public method makes the
 * copy, and the private overloads recurse through n-ary and negation nodes down to basic leaves,
 * writing the default into the copy's tree.
 */
package com.syvilin.structure.utils;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.query.builder.criteria.NAryCriteria;
import com.syvilin.structure.query.builder.criteria.NotCriteria;

import java.util.Collections;
import java.util.List;

public class StructureQueryUtils {
    public static StructureQuery cloneWithDefaultValue(StructureQuery query, String defaultValue) {
        StructureQuery expansionQuery = StructureQuery.fromJson(query.toJson()).build();
        // With a null default, the plain copy is returned unchanged.
        if (defaultValue != null) {
            addDefaultValueIfMissing(expansionQuery.getCriteria(), defaultValue);
        }
        return expansionQuery;
    }

    private static void addDefaultValueIfMissing(List<Criteria> criteriaList, String defaultValue) {
        for (Criteria criteria : criteriaList) {
            // Null entries are skipped, and a negation's single child is wrapped in a one-element
            // list so the same loop handles it. An unrecognised subclass throws, which can leave
            // earlier leaves already filled.
            if (criteria == null) continue;
            else if (criteria instanceof NAryCriteria)
                addDefaultValueIfMissing(((NAryCriteria) criteria).getCriteria(), defaultValue);
            else if (criteria instanceof NotCriteria)
                addDefaultValueIfMissing(Collections.singletonList(((NotCriteria) criteria).getCriteria()), defaultValue);
            else if (criteria instanceof BasicCriteria)
                addDefaultValueIfMissing((BasicCriteria) criteria, defaultValue);
            else
                throw new IllegalArgumentException("Unknown criteria type " + criteria.getClass().getSimpleName());
        }
    }

    private static void addDefaultValueIfMissing(BasicCriteria criteria, String defaultValue) {
        // Only a null value is replaced, so any value already set is kept.
        if (criteria.getValue() == null)
            criteria.setValue(defaultValue);
    }
}
