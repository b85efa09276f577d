/*
 * Front door to the warehouse under the WAREHOUSE_AWS_MYSQL profile. Record and deletion entries
 * go to a shared executor, so callers return before the write happens. Table creation, dropping,
 * deletes and queries run on the caller's thread and delegate straight to the internal service.
 * The internal service carries the transaction, so each queued task runs in its own transaction on
 * an executor thread.
 */
package com.syvilin.warehouse;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("WAREHOUSE_AWS_MYSQL")
public class WarehouseServiceImpl implements WarehouseService {

    private final WarehouseInternalService warehouseInternalService;

    private static final Logger log = LoggerFactory.getLogger(WarehouseServiceImpl.class);

    private final ExecutorService warehouseExecutorService;

    @Override
    public void recordWarehouseEntry(Map<String, Object> previousRecord, Map<String, Object> updatedRecord, String id, String destinationTable, Set<String> primaryUpdates) {
        // Queued and returns at once. The Future is dropped, so failures show only in the internal
        // service's log. The maps are captured by reference, so later changes by the caller may be
        // seen by the task.
        warehouseExecutorService.submit(
                () -> warehouseInternalService.recordWarehouseEntry(previousRecord, updatedRecord, id, destinationTable, primaryUpdates)
        );
    }

    @Override
    public void recordWarehouseDeletionEntry(String id, String destinationTable) {
        // As with the entry above, no handle is kept. Nothing here orders this task against a
        // queued entry for the same id unless the executor runs tasks one at a time.
        warehouseExecutorService.submit(
                () -> warehouseInternalService.recordWarehouseDeletionEntry(id, destinationTable)
        );
    }

    @Override
    public void dropTable(final StructureDefinition structureDefinition) {
        // Synchronous, so any failure reaches the caller directly.
        warehouseInternalService.dropTable(structureDefinition);
    }

    @Override
    public void createTable(final StructureDefinition structureDefinition) {
        warehouseInternalService.createTable(structureDefinition);
    }

    @Override
    public void delete(final String id, final String table) {
        warehouseInternalService.delete(id, table);
    }

    @Override
    public String executeWarehouseQuery(JSONObject payload) {
        return warehouseInternalService.executeWarehouseQuery(payload);
    }

    public WarehouseServiceImpl(final WarehouseInternalService warehouseInternalService,
                                final ExecutorService warehouseExecutorService) {
        this.warehouseInternalService = warehouseInternalService;
        this.warehouseExecutorService = warehouseExecutorService;
    }
}
