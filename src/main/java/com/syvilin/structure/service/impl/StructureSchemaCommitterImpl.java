/*
 * Creates, drops and records structure tables by running raw SQL on the Hibernate session behind
 * the shared EntityManager. Creating a table makes the base table, then a stored column and an
 * index for each indexed field, then a warehouse table when a warehouse service is present and the
 * schema asks for one. A definition entry stores the schema as JSON in the structureDefinition
 * table, which the loader reads back as the target schema. Recreating is a drop followed by a
 * create.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureSchema;
import com.syvilin.structure.schema.StructureSchemaCapsule;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureSchemaCommitter;
import com.syvilin.structure.utils.StructureSchemaUtils;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.utils.SqlExecutorUtils;
import com.syvilin.warehouse.WarehouseService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Transactional
@Service
public class StructureSchemaCommitterImpl implements StructureSchemaCommitter {
    /**
     * Field-injected because it is not final, so it is not part of the Lombok-generated
     * constructor.
     */
    @PersistenceContext(unitName = "persistenceUnit")
    private EntityManager entityManager;

    /**
     * Database schema that every generated statement names; it defaults to structure.
     */
    @Value("${structure.schema.name:structure}")
    public String schemaName;

    private final StructureJsonMapper structureJsonMapper;
    /**
     * Empty when no WarehouseService bean exists; every warehouse step in this class is then
     * skipped.
     */
    private final Optional<WarehouseService> warehouseService;

    @Override
    public void createTableForSchema(StructureSchema structureSchema) {
        try (Session session = entityManager.unwrap(Session.class)) {
            doCreateStructure(structureSchema, session);
        }
    }

    @Override
    public void createSchemaDefinitionEntry(StructureSchema structureSchema) {
        Map<String, Object> params = new HashMap<>();
        // The single nowUTC parameter fills both the created and last-modified columns, and both
        // author columns get fixed text.
        String sql = String.format("insert into `%s`.`structureDefinition` " +
            "(`id`,`created_at_utc`,`created_by`, `last_modified_at_utc`,`last_modified_by`,`json_data`) values " +
            " (:id, :nowUTC, 'STRUCTURE_CORE', :nowUTC, 'STRUCTURE_CORE', :jsonData)", schemaName);
        params.put("nowUTC", InstantModule.nowToSqlDateTime());
        // The same UUID is the row id and the capsule id inside the JSON, so the two always match.
        String id = UUID.randomUUID().toString();
        params.put("id", id);
        // Double-brace initialisation makes an anonymous StructureSchemaCapsule subclass that
        // captures id and structureSchema; its JSON is what the loader later turns back into a
        // definition.
        params.put("jsonData", structureJsonMapper.write(new StructureSchemaCapsule() {{
            setId(id);
            setName(structureSchema.getType());
            setDefinition(structureSchema);
        }}));
        try (Session session = entityManager.unwrap(Session.class)) {
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(sql, params));
        }
    }

    @Override
    public void recreateTableForSchema(StructureSchema structureSchema) {
        // Dropping through dropTableForSchema also drops the warehouse table whenever a warehouse
        // service exists, even if the schema's warehouse flag is off; the create below re-adds it
        // only when the flag is on.
        dropTableForSchema(structureSchema);
        try (Session session = entityManager.unwrap(Session.class)) {
            doCreateStructure(structureSchema, session);
        }
    }

    @Override
    public void dropTableForSchema(StructureSchema structureSchema) {
        try (Session session = entityManager.unwrap(Session.class)) {
            // The drop statement comes from StructureSchemaUtils, and the warehouse drop does not
            // check the schema's warehouse flag.
            String dropSql = StructureSchemaUtils.generateDropTable(schemaName, structureSchema.getType());
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(dropSql));
            warehouseService.ifPresent(service -> {
                service.dropTable(structureSchema);
            });
        }
    }

    private void doCreateStructure(StructureSchema structureSchema, Session session) {
        // The base table is created first; the per-field statements below are generated for the
        // same schema name and type.
        String createSql = StructureSchemaUtils.generateCreateTable(schemaName, structureSchema.getType());
        SqlExecutorUtils.executeUpdate(session, new SqlAndParams(createSql));
        // Only fields with index set get statements, each getting its stored statement before its
        // index statement, in the iteration order of the fields map.
        structureSchema.getFields().entrySet().stream().filter(entry -> entry.getValue().isIndex()).forEach(entry -> {
            // Both go through executeSqlUpdate, so a generator that returns blank text for a field
            // causes no statement.
            executeSqlUpdate(session, StructureSchemaUtils.generateStored(schemaName, structureSchema.getType(), entry.getKey(), entry.getValue()));
            executeSqlUpdate(session, StructureSchemaUtils.generateIndex(schemaName, structureSchema.getType(), entry.getKey(), entry.getValue()));
        });
        warehouseService.ifPresent(service -> {
            // The warehouse table is made only when a warehouse service exists and the schema sets
            // warehouse.
            if (structureSchema.isWarehouse()) {
                service.createTable(structureSchema);
            }
        });
    }

    /**
     * Runs the statement only when it has non-whitespace text; null, empty or blank input is
     * skipped without error.
     */
    private void executeSqlUpdate(Session session, String sqlUpdate) {
        if (StringUtils.isNotBlank(sqlUpdate)) {
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(sqlUpdate));
        }
    }
}
