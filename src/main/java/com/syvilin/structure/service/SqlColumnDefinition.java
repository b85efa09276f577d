/*
 * Turns one row of a column description, given as an object array, into a holder whose values are
 * read through getters.
 */
package com.syvilin.structure.service;

public class SqlColumnDefinition {

    private String columnName;
    private String type;
    private String nullable;
    private String key;
    private String extra;

    /**
     * The array positions are name, type, nullable flag, key and extra. A shorter array leaves the
     * later fields null, an empty one fails at index 0, and an element that is not a String fails
     * the cast.
     */
    public static SqlColumnDefinition fromDescribe(Object[] describe) {
        SqlColumnDefinition sqlColumnDefinition = new SqlColumnDefinition();
        sqlColumnDefinition.columnName = (String) describe[0];
        if (describe.length > 1) {
            sqlColumnDefinition.type = (String) describe[1];
        }
        if (describe.length > 2) {
            sqlColumnDefinition.nullable = (String) describe[2];
        }
        if (describe.length > 3) {
            sqlColumnDefinition.key = (String) describe[3];
        }
        if (describe.length > 4) {
            sqlColumnDefinition.extra = (String) describe[4];
        }
        return sqlColumnDefinition;
    }

    /**
     * Only the exact string YES counts as nullable. NO, YES in another case, or null all give
     * false.
     */
    public boolean isNullable() {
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
