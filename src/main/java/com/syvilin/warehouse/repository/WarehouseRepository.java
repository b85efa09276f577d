/*
 * Defines warehouse storage operations: creating and dropping tables from a StructureDefinition,
 * generating versioned insert, update and tie-off SQL, and running statements and queries.
 */
package com.syvilin.warehouse.repository;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.warehouse.WarehouseQuery;

import java.util.List;
import java.util.Map;

public interface WarehouseRepository {
    void dropTable(StructureDefinition structureDefinition);

    void createTable(StructureDefinition structureDefinition);

    SqlAndParams generateInsertStatement(Map<String, Object> updatedRecord, String destinationTable);

    /**
     * The MySQL implementation returns null when the two records do not differ, so callers must
     * check for null.
     */
    SqlAndParams generateSecondaryUpdateStatement(Map<String, Object> previousRecord,
                                                  Map<String, Object> updatedRecord,
                                                  String id, String destinationTable);

    /**
     * This method returns plain SQL rather than SqlAndParams, so its result goes through execute.
     */
    String generateTieOffUpdateStatement(String id, String destinationTable);

    void execute(String queryString);
    void executeUpdate(SqlAndParams sqlAndParams);

    List<Map<String, Object>> query(WarehouseQuery warehouseQuery);
    void delete(String id, String table);
}
