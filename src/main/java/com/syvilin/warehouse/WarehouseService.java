/*
 * Declares the public warehouse operations, matching the internal service method for method, so an
 * implementation can forward calls or queue them for background work.
 */
package com.syvilin.warehouse;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface WarehouseService {
    void recordWarehouseEntry(Map<String, Object> previousRecord, Map<String, Object> updatedRecord, String id, String destinationTable, Set<String> primaryUpdates);

    void recordWarehouseDeletionEntry(String id, String destinationTable);

    void dropTable(StructureDefinition structureDefinition);

    void createTable(StructureDefinition structureDefinition);

    void delete(String id, String table);

    String executeWarehouseQuery(JSONObject payload);
}
