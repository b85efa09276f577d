/*
 * Shared names and strings for SQL that stores each structure as a table with fixed columns plus a
 * jsonData JSON column.
 */
package com.syvilin.structure.utils;

import java.util.List;

public class StructureConstants {

    public static final String COLUMNS = "s.id, s.jsonData, s.version, s.createdAtUtc, s.createdBy, s.lastModifiedAtUtc, s.lastModifiedBy";
    public static final String JSON_DATA_COLUMN = "jsonData";
    public static final String ID_COLUMN = "id";
    public static final String VERSION_COLUMN = "version";
    /**
     * addParam names each bound value with this prefix followed by the map size, so the first is
     * param_0.
     */
    public static final String PARAM_PREFIX = "param_";
    /**
     * A stored generated column is named after its field plus this suffix, for example
     * email_stored.
     */
    public static final String INDEXED_COLUMN_SUFFIX = "_stored";
    public static final String JOIN_PREFIX = "jn_";
    public static final String META_PROP = "meta";
    public static final List<String> RESERVED_FIELDS = List.of(ID_COLUMN, VERSION_COLUMN, JSON_DATA_COLUMN, "createdBy", "createdAtUtc", "lastModifiedBy", "lastModifiedAtUtc");
    /**
     * validateTableName lowercases a name before checking it against these characters, so
     * uppercase letters pass.
     */
    public static final String ALLOWED_TABLE_CHARS = "abcdefghijklmnopqrstuvwxyz1234567890_";

}
