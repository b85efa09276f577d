/*
 * Declares the warehouse operations: recording a record change or deletion, dropping and creating
 * tables, deleting rows, and running a JSON-described query that returns text.
 */
package com.syvilin.warehouse;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface WarehouseInternalService {
    void recordWarehouseEntry(Map<String, Object> previousRecord, Map<String, Object> updatedRecord, String id, String destinationTable, Set<String> primaryUpdates);

    void recordWarehouseDeletionEntry(String id, String destinationTable);

    void dropTable(StructureDefinition structureDefinition);

    void createTable(StructureDefinition structureDefinition);

    void delete(String id, String table);

    String executeWarehouseQuery(JSONObject payload);
}
