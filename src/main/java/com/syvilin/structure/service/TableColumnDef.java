/*
 * Holds one column's metadata as strings read by position from an object array, exposed through
 * read-only getters.
 */
package com.syvilin.structure.service;

public class TableColumnDef {

    private String field;
    private String type;
    private String nullable;
    private String key;
    private String extra;

    // Built from one row of a DESCRIBE result: field, type, null, key, extra
    public TableColumnDef(Object[] describe){
        // An empty array throws ArrayIndexOutOfBoundsException here, and a non-String element
        // anywhere throws ClassCastException.
        field = (String) describe[0];
        // Each length check leaves later fields null, so a three-element row sets field, type and
        // nullable but leaves key and extra null.
        if (describe.length>1)
            type = (String) describe[1];
        if (describe.length>2)
            nullable = (String) describe[2];
        if (describe.length>3)
            key = (String) describe[3];
        if (describe.length>4)
            extra = (String) describe[4];
    }

    public String getField(){ return field; }

    public String getType(){ return type; }

    public String getNullable(){ return nullable; }

    public String getKey(){ return key; }

    public String getExtra(){ return extra; }
}
