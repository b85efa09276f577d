/*
 * Reads the current row of an index metadata ResultSet into a read-only value, using the
 * NON_UNIQUE, INDEX_NAME and COLUMN_NAME columns of JDBC index info.
 */
package com.syvilin.structure.service;

import java.sql.ResultSet;

public class SqlIndexDefinition {

    private boolean unique;
    private String indexName;
    private String columnName;

    /**
     * The caller must first place the cursor on a row. NON_UNIQUE is inverted to give unique, and
     * any failure becomes an IllegalStateException.
     */
    public static SqlIndexDefinition fromIndexes(ResultSet indexInfo) {
        try {
            SqlIndexDefinition definition = new SqlIndexDefinition();
            definition.unique = !indexInfo.getBoolean("NON_UNIQUE");
            definition.indexName = indexInfo.getString("INDEX_NAME");
            definition.columnName = indexInfo.getString("COLUMN_NAME");
            return definition;
        } catch (Exception e) {
            throw new IllegalStateException("Could not parse table index info");
        }
    }

    public boolean isUnique() {
        return unique;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getColumnName() {
        return columnName;
    }

}
