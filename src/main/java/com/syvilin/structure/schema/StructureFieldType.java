/*
 * Lists the kinds a structure field can take. For each kind it gives four values: an index SQL
 * type, a warehouse SQL type, a JSON type and an optional JSON format.
 */
package com.syvilin.structure.schema;

/**
 * Enum with possible field types.
 */
public enum StructureFieldType {
    STRING("VARCHAR", "VARCHAR", "string", null),
    INTEGER("INT", "INT", "integer", null),
    /**
     * ARRAY, OBJECT and STRUCTURE have a null index SQL type, so callers reading getIndexSqlType
     * must handle null.
     */
    ARRAY(null, "TEXT", "array", null),
    OBJECT(null, "TEXT", "object", null),
    /**
     * The date and time kinds are all JSON strings, told apart only by their format; for example,
     * DATETIME is "string" with format "date-time".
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

    StructureFieldType(String indexSqlType, String warehouseSqlType, String jsonType, String jsonFormat) {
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
