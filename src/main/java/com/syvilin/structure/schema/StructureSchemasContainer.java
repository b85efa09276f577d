/*
 * Wraps schemas keyed by type name so that lookups ignore the case of the name.
 */
package com.syvilin.structure.schema;

import java.util.Map;
import java.util.stream.Collectors;

public class StructureSchemasContainer {
    private final Map<String, StructureSchema> schemaMap;

    /**
     * Keys are lower-cased once here; two input keys differing only in case, such as Order and
     * order, make toMap throw IllegalStateException.
     */
    public StructureSchemasContainer(Map<String, StructureSchema> schemaMap) {
        this.schemaMap = schemaMap.entrySet().stream().collect(Collectors.toMap(
                entry -> entry.getKey().toLowerCase(),
                Map.Entry::getValue
            ));
    }

    /**
     * Returns null for an unknown type; a null type throws NullPointerException.
     */
    public StructureSchema get(String type) {
        return schemaMap.get(type.toLowerCase());
    }

    public boolean contains(String type) {
        return schemaMap.containsKey(type.toLowerCase());
    }
}
