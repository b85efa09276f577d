/*
 * Performs warehouse writes and queries synchronously, in a transaction on the warehouse
 * transaction manager, under the WAREHOUSE_AWS_MYSQL profile. Recording a change takes one of
 * three paths. A first record is inserted; a change to a primary field ties off the current row
 * for the id and inserts a new one; any other change updates the existing row in place. The
 * repository both builds and runs the statements, and table management and deletes pass straight
 * through to it.
 */
package com.syvilin.warehouse;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.warehouse.factory.WarehouseQueryFactory;
import com.syvilin.warehouse.repository.WarehouseRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("WAREHOUSE_AWS_MYSQL")
@Transactional(transactionManager = "warehouseTransactionManager")
public class WarehouseInternalServiceImpl implements WarehouseInternalService {

    private static final Logger log = LoggerFactory.getLogger(WarehouseInternalServiceImpl.class);

    private final WarehouseUtils warehouseUtils;
    
    private final WarehouseRepository warehouseRepository;
    
	private final WarehouseQueryFactory warehouseQueryFactory;

    @Override
    public void recordWarehouseEntry(final Map<String, Object> previousRecord, final Map<String, Object> updatedRecord, final String id, final String destinationTable, final Set<String> primaryUpdates) {

        try {
            // A brand new record, so there are no differences to check.
            if (previousRecord == null) {

                SqlAndParams insertStatement = warehouseRepository.generateInsertStatement(updatedRecord, destinationTable);
                warehouseRepository.executeUpdate(insertStatement);
                return;
            }

            // Only keys present in both records are compared, and primaryUpdates names the fields
            // whose change counts as primary.
            boolean isPrimaryUpdate = warehouseUtils.isPrimaryUpdate(previousRecord, updatedRecord, primaryUpdates);
            // A primary field changed: tie off the old row and insert a new one.
            if (isPrimaryUpdate) {
                // The tie-off runs before the insert, so it acts only on rows that existed before
                // the new one.
                warehouseRepository.execute(warehouseRepository.generateTieOffUpdateStatement(id, destinationTable));
                // Insert the updated record as a new row
                SqlAndParams insertStatement = warehouseRepository.generateInsertStatement(updatedRecord, destinationTable);
                warehouseRepository.executeUpdate(insertStatement);
            } else {
                // Non-primary updates to the existing row
                SqlAndParams secondarySQL = warehouseRepository.generateSecondaryUpdateStatement(previousRecord, updatedRecord, id, destinationTable);

                // Do not execute if there is no sql
                if (secondarySQL == null) {
                    return;
                }
                warehouseRepository.executeUpdate(secondarySQL);
            }
        } catch (Exception e) {
            // The exception is logged with its stack trace at info level and rethrown unchecked,
            // which makes Spring roll back the transaction.
            log.info(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void recordWarehouseDeletionEntry(String id, String destinationTable) {

        try {
            // Deletion runs only the tie-off statement used for primary updates, with no insert
            // afterward. Unlike the method above, it logs only the message.
            warehouseRepository.execute(warehouseRepository.generateTieOffUpdateStatement(id, destinationTable));
        } catch (Exception sqlException) {
            log.info(sqlException.getMessage());
            throw new RuntimeException(sqlException);
        }
    }

    @Override
    public void dropTable(final StructureDefinition structureDefinition) {
        warehouseRepository.dropTable(structureDefinition);
    }

    @Override
    public void createTable(final StructureDefinition structureDefinition) {
        warehouseRepository.createTable(structureDefinition);
    }

    @Override
    public void delete(final String id, final String table) {
        warehouseRepository.delete(id,table);
    }

    @Override
    public String executeWarehouseQuery(JSONObject payload) {
        // The factory turns the payload into a query, the repository returns rows as maps, and
        // JSONArray renders them as a JSON array string.
        final WarehouseQuery warehouseQuery = warehouseQueryFactory.getQuery(payload);
    	List<Map<String,Object>> results = warehouseRepository.query(warehouseQuery);
        return new JSONArray(results).toString();
    }

	public WarehouseInternalServiceImpl(final WarehouseUtils warehouseUtils,
										final WarehouseRepository warehouseRepository,
                                        final WarehouseQueryFactory warehouseQueryFactory) {
        this.warehouseUtils = warehouseUtils;
        this.warehouseRepository = warehouseRepository;
        this.warehouseQueryFactory = warehouseQueryFactory;
    }
}
