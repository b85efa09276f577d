/*
 * Decides whether a record change touched a primary field by diffing the old and new maps with
 * Guava.
 */
package com.syvilin.warehouse;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class WarehouseUtils {

    public boolean isPrimaryUpdate(Map<String, Object> previousRecord, Map<String, Object> updatedRecord, Set<String> primaryUpdates) {
        final MapDifference<String, Object> difference = diff(previousRecord, updatedRecord);

        final Boolean[] isPrimaryUpdate = {false};

        // Only keys in both maps with unequal values count, so added or removed fields never make
        // an update primary. Example: previous {a=1,b=2}, updated {a=1,b=3,c=4}; the set {b} gives
        // true, {c} gives false.
        difference.entriesDiffering().forEach((changedField, objectValueDifference) -> {
            if (primaryUpdates.contains(changedField)) {
                isPrimaryUpdate[0] = true;
            }
        });
        return isPrimaryUpdate[0];
    }


    public MapDifference<String, Object> diff(final Map<String, Object> previousRecord, final Map<String, Object> updatedRecord) {
        return Maps.difference(previousRecord, updatedRecord);
    }

}
