/*
 * Maps each kind of structure field to four descriptions of it: the SQL column type for the index
 * store, the SQL column type for the warehouse, the JSON Schema type and an optional JSON Schema
 * format.
 */
package com.syvilin.structure.schema;

/**
 * These types are available to Structure Fields
 */
public enum FieldType {
    STRING("VARCHAR", "VARCHAR", "string", null),
    INTEGER("INT", "INT", "integer", null),
    /**
     * ARRAY, OBJECT and STRUCTURE have no index SQL type (null), and ARRAY and OBJECT fall back to
     * TEXT in the warehouse.
     */
    ARRAY(null, "TEXT", "array", null),
    OBJECT(null, "TEXT", "object", null),
    /**
     * DATE, DATETIME and TIME are all JSON strings and differ only by their format, which is null
     * for every other kind.
     */
    DATE("DATE", "DATE", "string", "date"),
    DATETIME("DATETIME", "DATETIME", "string", "date-time"),
    TIME("TIME", "TIME", "string", "time"),
    BOOLEAN("BOOLEAN", "BOOLEAN", "boolean", null),
    STRUCTURE(null, "VARCHAR", "string", null);

    private final String indexSqlType;
    private final String warehouseSqlType;
    private final String jsonType;
    private final String jsonFormat;

    FieldType(String indexSqlType, String warehouseSqlType, String jsonType, String jsonFormat) {
        this.indexSqlType = indexSqlType;
        this.warehouseSqlType = warehouseSqlType;
        this.jsonType = jsonType;
        this.jsonFormat = jsonFormat;
    }

    public String getIndexSqlType() {
        return indexSqlType;
    }

    public String getWarehouseSqlType() {
        return warehouseSqlType;
    }

    public String getJsonType() {
        return jsonType;
    }

    public String getJsonFormat() {
        return jsonFormat;
    }
}
