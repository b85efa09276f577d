package com.syvilin.structure.schema;

/**
 * Definition of the field inside a structure.
 */
public class StructureFieldDefinition {

    /**
     * Picks the SQL column types and the JSON schema type, as listed in StructureFieldType.
     */
    private StructureFieldType type;

    // min and max constraints of the field, represented as text for type variability.
    private String min;
    /**
     * Both may be null when unconstrained. For example, max "64" on a string field.
     */
    private String max;

    // flag showing if the field is required.
    private boolean required;

    // is audit field.
    private boolean audit;

    // is field indexed for fast query.
    private boolean index;

    // is field unique in the structure.
    private boolean unique;

    // name of the structure referenced by this field, if exists.
    private String referencedStructure;

    // is association field.
    private boolean association;

    /**
     * Copies field by field. Every member is a primitive, a String or an enum constant, so the
     * copy shares no mutable state.
     */
    public StructureFieldDefinition(StructureFieldDefinition that) {
        this(
                that.type,
                that.min,
                that.max,
                that.required,
                that.audit,
                that.index,
                that.unique,
                that.referencedStructure,
                that.association
        );
    }

    public StructureFieldType getType() {
        return type;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAudit() {
        return audit;
    }

    public boolean isIndex() {
        return index;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getReferencedStructure() {
        return referencedStructure;
    }

    public boolean isAssociation() {
        return association;
    }

    public void setType(StructureFieldType type) {
        this.type = type;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setReferencedStructure(String referencedStructure) {
        this.referencedStructure = referencedStructure;
    }

    public void setAssociation(boolean association) {
        this.association = association;
    }

    /**
     * For setter-based construction. All flags start false and every other member starts null.
     */
    public StructureFieldDefinition() {
    }

    /**
     * Order matters because several booleans sit side by side: required, audit, index, unique,
     * then referencedStructure and association.
     */
    public StructureFieldDefinition(StructureFieldType type, String min, String max, boolean required, boolean audit, boolean index, boolean unique, String referencedStructure, boolean association) {
        this.type = type;
        this.min = min;
        this.max = max;
        this.required = required;
        this.audit = audit;
        this.index = index;
        this.unique = unique;
        this.referencedStructure = referencedStructure;
        this.association = association;
    }
}
