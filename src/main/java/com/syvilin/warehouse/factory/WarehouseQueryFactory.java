/*
 * Declares a contract that turns a JSON query description into a WarehouseQuery.
 */
package com.syvilin.warehouse.factory;

import com.syvilin.warehouse.WarehouseQuery;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public interface WarehouseQueryFactory {
    WarehouseQuery getQuery(JSONObject queryJson);
}
