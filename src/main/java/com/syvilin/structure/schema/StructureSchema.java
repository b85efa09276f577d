/*
 * Describes one structure type: its name, whether it also has a warehouse table, and its field
 * settings keyed by field name.
 */
package com.syvilin.structure.schema;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class StructureSchema {
    private String type;
    private boolean warehouse;
    private Map<String, StructureFieldSchema> fields;

    /**
     * Gives each field its own StructureFieldSchema copy, so setters called on the copy's fields
     * leave the source unchanged; a null fields map or a null field value throws
     * NullPointerException.
     */
    public StructureSchema(StructureSchema that) {
        this(that.type, that.warehouse, that.fields.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry ->
            new StructureFieldSchema(entry.getValue())
        )));
    }

    /**
     * Returns the names of fields whose audit flag is set, in no fixed order; the set is empty
     * when no field is audited.
     */
    public Set<String> getPrimaryUpdateFields() {
        return fields.entrySet()
                     .stream()
                     .filter(entry -> entry.getValue().isAudit())
                     .map(Map.Entry::getKey)
                     .collect(Collectors.toSet());
    }

}
