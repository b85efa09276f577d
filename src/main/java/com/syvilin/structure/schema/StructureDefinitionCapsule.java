/*
 * Pairs a type name with a structure definition so they can be passed together. Nothing links this
 * type to the definition's own type, so the two can differ.
 */
package com.syvilin.structure.schema;

/**
 * Just simple capsule to communicate the structure definition.
 */
public class StructureDefinitionCapsule {

    private String type;
    private StructureDefinition definition;

    public String getType() {
        return type;
    }

    public StructureDefinition getDefinition() {
        return definition;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDefinition(StructureDefinition definition) {
        this.definition = definition;
    }
}
