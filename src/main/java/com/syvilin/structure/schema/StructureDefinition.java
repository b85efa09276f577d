/*
 * Describes one structure: its type name, a warehouse flag and a map from field name to field
 * definition. It can be deep-copied field by field and can report which fields carry the audit
 * flag. It also builds the built-in definition whose entries describe structure definitions, with
 * a length-bounded type field and an object-valued definition field.
 */
package com.syvilin.structure.schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Definition of the structure.
 */
public class StructureDefinition {

    private String type;
    private boolean warehouse;
    private Map<String, StructureFieldDefinition> fields;

    /**
     * Copies each field definition, so changes to the copy's fields do not reach the source. It
     * throws NullPointerException if the source has no fields map.
     */
    public StructureDefinition(StructureDefinition that) {
        this(that.type, that.warehouse, that.fields.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new StructureFieldDefinition(entry.getValue())))
        );
    }

    // names of the fields flagged as audit
    public Set<String> getPrimaryUpdateFields() {
        // Returns an empty set when no field is flagged. For the built-in definition it returns
        // both "type" and "definition", because both are built with the audit argument true.
        return fields.entrySet().stream()
                .filter(entry -> entry.getValue().isAudit())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public static StructureDefinition structureDefinitionDefinition() {
        StructureDefinition definition = new StructureDefinition();
        definition.setType("structureDefinition");
        definition.setWarehouse(true);
        // This is a double-brace initializer: an anonymous HashMap subclass filled in its instance
        // initializer. Because the method is static, it holds no outer instance.
        definition.setFields(new HashMap<>() {{
            // Arguments in order: string type, no min, max "64", required, audit, indexed, unique,
            // no referenced structure, not an association.
            put("type", new StructureFieldDefinition(
                    StructureFieldType.STRING,
                    null,
                    "64",
                    true,
                    true,
                    true,
                    true,
                    null,
                    false
            ));
            // An object with no bounds that is required and audit, but neither indexed nor unique.
            put("definition", new StructureFieldDefinition(
                    StructureFieldType.OBJECT,
                    null,
                    null,
                    true,
                    true,
                    false,
                    false,
                    null,
                    false
            ));
        }});
        return definition;
    }

    public String getType() {
        return type;
    }

    public boolean isWarehouse() {
        return warehouse;
    }

    public Map<String, StructureFieldDefinition> getFields() {
        return fields;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWarehouse(boolean warehouse) {
        this.warehouse = warehouse;
    }

    public void setFields(Map<String, StructureFieldDefinition> fields) {
        this.fields = fields;
    }

    public StructureDefinition() {
    }

    /**
     * Keeps the given map by reference, unlike the copy constructor.
     */
    public StructureDefinition(String type, boolean warehouse, Map<String, StructureFieldDefinition> fields) {
        this.type = type;
        this.warehouse = warehouse;
        this.fields = fields;
    }
}
