package com.syvilin.utils;

import java.util.Map;

/**
 * A native SQL statement and the values of its named parameters.
 */
public class SqlAndParams {
    private final String sql;
    private final Map<String, Object> params;

    public SqlAndParams(String sql, Map<String, Object> params) {
        this.sql = sql;
        this.params = params;
    }

    public SqlAndParams(String sql) {
        this(sql, null);
    }

    public String getSql() {
        return sql;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
