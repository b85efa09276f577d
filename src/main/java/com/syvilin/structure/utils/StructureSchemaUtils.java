/*
 * Maps MySQL column types to structure field types and builds DDL for tables that keep each record
 * in a json_data column. parseType and parseMax both read a full column type such as
 * "varchar(64)", with getType removing the length so the base name can be matched. generateStored
 * adds a stored column that copies one JSON field out of json_data, and generateIndex indexes that
 * column, so the column must be created before its index.
 */
package com.syvilin.structure.utils;

import com.syvilin.structure.schema.FieldType;
import com.syvilin.structure.schema.StructureFieldSchema;
import com.syvilin.structure.schema.StructureSchema;
import com.syvilin.structure.schema.StructureSchemaDiff;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StructureSchemaUtils {

    public static StructureSchemaDiff diff(Map<String, StructureSchema> oneMap,
                                           Map<String, StructureSchema> twoMap) {

        return new StructureSchemaDiff();
    }

    /**
     * Matching ignores case and any length suffix, so "VARCHAR(64)" and "varchar" both give
     * STRING; any base name not listed, such as "tinyint", throws.
     */
    public static FieldType parseType(String typeFull) {
        String sqlType = getType(typeFull);
        switch (sqlType.toLowerCase()) {
            case "varchar":
            case "text":
            case "longtext":
            case "mediumtext":
                return FieldType.STRING;
            case "int":
                return FieldType.INTEGER;
            case "bool":
            case "boolean":
                return FieldType.BOOLEAN;
            case "datetime":
                return FieldType.DATETIME;
            case "date":
                return FieldType.DATE;
            case "time":
                return FieldType.TIME;
            case "json":
                return FieldType.OBJECT;
            default:
                throw new IllegalStateException("Could not understand sql type " + typeFull);
        }
    }


    /**
     * Every table gets the same fixed columns: a 36-character id as primary key, audit timestamps
     * and users, the document in json_data and a non-null version counter.
     */
    public static String generateCreateTable(String schema, String tableName) {
        return String.format("CREATE TABLE `%s`.`%s` (\n" +
                "  `id` varchar(36) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  `created_at_utc` DATETIME(6) DEFAULT NULL,\n" +
                "  `created_by` varchar(255) DEFAULT NULL,\n" +
                "  `last_modified_at_utc` DATETIME(6) DEFAULT NULL,\n" +
                "  `last_modified_by` varchar(255) DEFAULT NULL,\n" +
                "  `json_data` json DEFAULT NULL,\n" +
                "  `version` int(11) NOT NULL,\n" +
                "   PRIMARY KEY (`id`)\n" +
                ");", schema, tableName);
    }

    public static String generateDropTable(String schema, String tableName) {
        return String.format("DROP TABLE IF EXISTS `%s`.`%s`;",
                schema, tableName);
    }


    public static String generateStored(String schema, String tableName, String fieldName, StructureFieldSchema fieldSchema) {
        // Fields that are not indexed produce null, so callers must skip a null statement.
        if (!fieldSchema.isIndex()) {
            return null;
        }
        String sqlType = fieldSchema.getType().getIndexSqlType();
        if (sqlType == null) {
            throw new IllegalArgumentException(fieldSchema.getType() + " cannot be indexed");
        }
        if (fieldSchema.getType().equals(FieldType.STRING)) {
            // A numeric max becomes the length, so max "64" appends "(64)"; a null, empty or
            // non-numeric max falls back to "(255)".
            if (StringUtils.isNumeric(fieldSchema.getMax())) {
                sqlType = sqlType + "(" + fieldSchema.getMax() + ")";
            } else {
                sqlType = sqlType + "(255)";
            }
        }

        // The column takes the field name plus INDEXED_COLUMN_SUFFIX and is filled by extracting
        // $.fieldName from json_data as unquoted text.
        StringBuilder sb = new StringBuilder(String.format("ALTER TABLE `%s`.`%s` ADD COLUMN `%s%s`  %s" +
                        " GENERATED ALWAYS AS (json_data ->> '$.%s') STORED",
                schema, tableName, fieldName, StructureConstants.INDEXED_COLUMN_SUFFIX, sqlType, fieldName));
        if (fieldSchema.isRequired()) {
            sb.append(" NOT NULL");
        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * Targets the suffixed column made by generateStored; when the field is not unique the keyword
     * slot is left empty.
     */
    public static String generateIndex(String schema, String tableName, String fieldName, StructureFieldSchema value) {
        var uniqueOrNot = value.isUnique() ? "UNIQUE" : "";
        return String.format("CREATE %s INDEX `%s_idx` ON `%s`.`%s`(`%s%s`);",
                uniqueOrNot, fieldName, schema, tableName, fieldName, StructureConstants.INDEXED_COLUMN_SUFFIX);
    }

    public static String parseMax(String typeFull, FieldType fieldType) {
        if (fieldType != FieldType.STRING) {
            return null;
        }
        // For "varchar(64)" this yields "64"; a type with no parenthesis, such as "text", is
        // returned whole, which generateStored treats as non-numeric and replaces with 255.
        if (typeFull.contains("(")) {
            return StringUtils.substringBetween(typeFull, "(", ")");
        }
        return typeFull;
    }

    private static String getType(String typeFull) {
        if (typeFull.contains("(")) {
            return StringUtils.substringBefore(typeFull, "(");
        }
        return typeFull;
    }


}
