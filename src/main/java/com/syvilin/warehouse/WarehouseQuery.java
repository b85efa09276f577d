package com.syvilin.warehouse;

import java.util.Map;

/**
 * A native SQL query on the warehouse and the values of its named parameters.
 */
public class WarehouseQuery {
    private final String query;
    private final Map<String, Object> parametersMap;

    public WarehouseQuery(String query, Map<String, Object> parametersMap) {
        this.query = query;
        this.parametersMap = parametersMap;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Object> getParametersMap() {
        return parametersMap;
    }
}
