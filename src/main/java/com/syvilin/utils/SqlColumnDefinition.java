/*
 * Holds one column row from a table description, read by position from an Object array.
 */
package com.syvilin.utils;

public class SqlColumnDefinition {
    private String columnName;
    private String type;
    private String nullable;
    private String key;
    private String extra;

    public static SqlColumnDefinition fromDescribe(Object[] describe) {
        SqlColumnDefinition sqlColumnDefinition = new SqlColumnDefinition();
        // The first element is required and each element is cast to String; a shorter row leaves
        // the later fields null.
        sqlColumnDefinition.columnName = (String) describe[0];
        if (describe.length > 1) sqlColumnDefinition.type = (String) describe[1];
        if (describe.length > 2) sqlColumnDefinition.nullable = (String) describe[2];
        if (describe.length > 3) sqlColumnDefinition.key = (String) describe[3];
        if (describe.length > 4) sqlColumnDefinition.extra = (String) describe[4];
        return sqlColumnDefinition;
    }

    public boolean isNullable() {
        // Only the exact text YES counts as nullable; null or any other value gives false.
        return "YES".equals(nullable);
    }

    public String getColumnName() {
        return columnName;
    }

    public String getType() {
        return type;
    }

    public String getNullable() {
        return nullable;
    }

    public String getKey() {
        return key;
    }

    public String getExtra() {
        return extra;
    }
}
