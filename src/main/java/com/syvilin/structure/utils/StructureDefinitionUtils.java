/*
 * Maps MySQL column type strings to structure field types and builds the DDL for a structure's
 * table. The table has fixed metadata columns and keeps the data in a jsonData JSON column. For
 * each indexed field, generateStored adds a STORED generated column extracted from that JSON, and
 * generateIndex builds an index on it. For any one field, the index must come after the column,
 * because the index names the field_stored column that generateStored creates.
 */
package com.syvilin.structure.utils;

import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;

import org.apache.commons.lang3.StringUtils;

public class StructureDefinitionUtils {

    /**
     * Drops any length suffix and then matches without regard to case. For example, "VARCHAR(100)"
     * becomes "VARCHAR" and gives STRING, while an unlisted type such as "bigint" throws.
     */
    public static StructureFieldType parseType(String typeFull) {
        String field = getType(typeFull);
        switch (field.toLowerCase()) {
            case "varchar":
            case "text":
            case "longtext":
            case "mediumtext":
                return StructureFieldType.STRING;
            case "int":
                return StructureFieldType.INTEGER;
            case "bool":
            case "boolean":
                return StructureFieldType.BOOLEAN;
            case "datetime":
                return StructureFieldType.DATETIME;
            case "date":
                return StructureFieldType.DATE;
            case "time":
                return StructureFieldType.TIME;
            case "json":
                return StructureFieldType.OBJECT;
            default:
                throw new IllegalStateException("Could not understand sql type " + typeFull);
        }
    }

    /**
     * These fixed columns are the ones listed in StructureConstants.COLUMNS. id is the primary key
     * and version is NOT NULL, so every insert must supply both.
     */
    public static String generateCreateTable(String schema, String tableName) {
        return String.format("CREATE TABLE `%s`.`%s` (\n" +
                "  `id` varchar(36) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,\n" +
                "  `createdAtUtc` DATETIME(6) DEFAULT NULL,\n" +
                "  `createdBy` VARCHAR(255) DEFAULT NULL,\n" +
                "  `lastModifiedAtUtc` DATETIME(6) DEFAULT NULL,\n" +
                "  `lastModifiedBy` VARCHAR(255) DEFAULT NULL,\n" +
                "  `jsonData` JSON DEFAULT NULL,\n" +
                "  `version` INT(11) NOT NULL,\n" +
                "   PRIMARY KEY (`id`)\n" +
                ");", schema, tableName);
    }

    public static String generateDropTable(String schema, String tableName) {
        return String.format("DROP TABLE IF EXISTS `%s`.`%s`;", schema, tableName);
    }

    /**
     * Returns null for a field that is not indexed. An indexed field whose type has no index SQL
     * type throws.
     */
    public static String generateStored(String schema, String tableName, String fieldName, StructureFieldDefinition fieldDefinition) {
        if (!fieldDefinition.isIndex()) {
            return null;
        }
        String sqlType = fieldDefinition.getType().getIndexSqlType();
        if (sqlType == null) {
            throw new IllegalArgumentException(fieldDefinition.getType() + " cannot be indexed");
        }
        // Only STRING columns get a length. A numeric max of "100" appends "(100)". A null or
        // non-numeric max falls back to 255, because isNumeric is false for both.
        if (fieldDefinition.getType().equals(StructureFieldType.STRING)) {
            if (StringUtils.isNumeric(fieldDefinition.getMax())) {
                sqlType += "(" + fieldDefinition.getMax() + ")";
            } else {
                //default
                sqlType += "(255)";
            }
        }
        // For field "email", this gives a column email_stored computed as jsonData ->> '$.email',
        // which is the unquoted text. The name matches what StructureSqlUtils reads when the field
        // is indexed.
        StringBuilder sb = new StringBuilder(String.format("ALTER TABLE `%s`.`%s` ADD COLUMN `%s%s`  %s GENERATED ALWAYS AS (jsonData ->> '$.%s') STORED",
                schema, tableName, fieldName, StructureConstants.INDEXED_COLUMN_SUFFIX, sqlType, fieldName));
        // A required field makes the generated column NOT NULL, so MySQL rejects a row whose JSON
        // lacks that field.
        if (fieldDefinition.isRequired()) {
            sb.append(" NOT NULL");
        }
        sb.append(";");
        return sb.toString();
    }

    public static String generateIndex(String schema, String tableName, String fieldName, StructureFieldDefinition value) {
        // A non-unique index leaves this slot empty, which produces "CREATE  INDEX" with two
        // spaces. MySQL accepts this.
        String uniqueOrNot = value.isUnique() ? "UNIQUE" : "";
        return String.format("CREATE %s INDEX `%s_idx` ON `%s`.`%s`(`%s%s`);",
                uniqueOrNot,
                fieldName, schema, tableName, fieldName, StructureConstants.INDEXED_COLUMN_SUFFIX);
    }

    /**
     * For STRING types, returns the text between the parentheses, so "varchar(100)" gives "100".
     * With no parentheses, the whole string comes back, for example "text". As a max that is not
     * numeric, and generateStored would fall back to 255.
     */
    public static String parseMax(String typeFull, StructureFieldType fieldType) {
        if (fieldType != StructureFieldType.STRING) {
            return null;
        }
        if (typeFull.contains("(")) {
            return StringUtils.substringBetween(typeFull, "(", ")");
        }
        return typeFull;
    }

    /**
     * substringBefore keeps the text before the first "(", so "int(11)" gives "int".
     */
    private static String getType(String typeFull) {
        if (typeFull.contains("(")) {
            return StringUtils.substringBefore(typeFull, "(");
        }
        return typeFull;
    }

}
