/*
 * Turns a JSON payload into a WarehouseQuery. The query text is required, and getString throws
 * JSONException without it, while a missing parameters object gives a null map.
 */
package com.syvilin.warehouse.factory;

import com.syvilin.warehouse.WarehouseQuery;

import org.json.JSONObject;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Reads a payload {"query": "SQL with :named parameters", "parameters": {"name": value}}.
 */
@Service
@Profile("WAREHOUSE_AWS_MYSQL")
public class WarehouseQueryFactoryImpl implements WarehouseQueryFactory {

    @Override
    public WarehouseQuery getQuery(JSONObject queryJson) {
        JSONObject parameters = queryJson.optJSONObject("parameters");
        return new WarehouseQuery(queryJson.getString("query"), parameters == null ? null : parameters.toMap());
    }
}
