/*
 * Holds the settings of one field in a structure schema: its type, min and max as text, the
 * required, audit, index, unique and association flags, and the name of a referenced structure.
 */
package com.syvilin.structure.schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class StructureFieldSchema {
    private FieldType type;
    private String min;
    private String max;
    private boolean required;
    private boolean audit;
    private boolean index;
    private boolean unique;
    private String referencedStructure;
    private boolean association;

    /**
     * Copies every property one to one; the loader uses this to build a live field that it can
     * change without touching the target field.
     */
    public StructureFieldSchema(StructureFieldSchema that) {
        this(that.type, that.min, that.max, that.required, that.audit, that.index, that.unique, that.referencedStructure, that.association);
    }
}
