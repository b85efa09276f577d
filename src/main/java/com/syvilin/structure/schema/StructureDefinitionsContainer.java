/*
 * Indexes structure definitions by type for case-insensitive lookup. Keys are lowercased once at
 * construction, and each queried type is lowercased at lookup.
 */
package com.syvilin.structure.schema;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Container for definitions.
 * Lookup by type is case-insensitive.
 */
public class StructureDefinitionsContainer {

    private final Map<String, StructureDefinition> definitionMap;

    public StructureDefinitionsContainer(Map<String, StructureDefinition> definitionMap) {
        // Keys that differ only in case, such as "Order" and "order", collide and make
        // Collectors.toMap throw IllegalStateException. A null definition value also makes it
        // throw.
        this.definitionMap = definitionMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));
    }

    public StructureDefinition get(String type) {
        // A null type throws NullPointerException. toLowerCase uses the default locale both here
        // and at construction.
        return definitionMap.get(type.toLowerCase());
    }

    public boolean contains(String type) {
        return definitionMap.containsKey(type.toLowerCase());
    }
}
