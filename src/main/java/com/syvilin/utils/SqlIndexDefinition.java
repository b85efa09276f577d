/*
 * Reads one index entry from the current row of a JDBC index-info result set into a small value
 * object; the caller positions the cursor.
 */
package com.syvilin.utils;

import java.sql.ResultSet;

public class SqlIndexDefinition {
    private boolean unique;
    private String indexName;
    private String columnName;
    public static SqlIndexDefinition fromIndexes(ResultSet indexInfo) {
        try {
            SqlIndexDefinition definition = new SqlIndexDefinition();
            // The result set reports non-uniqueness, so the value is negated. Any read failure
            // becomes IllegalStateException without the original cause.
            definition.unique = !indexInfo.getBoolean("NON_UNIQUE");
            definition.indexName = indexInfo.getString("INDEX_NAME");
            definition.columnName = indexInfo.getString("COLUMN_NAME");
            return definition;
        } catch(Exception e) {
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
