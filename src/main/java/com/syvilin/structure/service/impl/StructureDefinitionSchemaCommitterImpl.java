/*
 * Creates, drops and registers the database tables behind structure definitions.
 * createTableForDefinition and recreateTableForDefinition both run doCreateStructure, which issues
 * the base CREATE TABLE and then a stored-column statement and an index statement for each indexed
 * field. recreateTableForDefinition drops the table first. insertStructureDefinitionEntry records
 * the definition itself as a JSON row in the structureDefinition table. When a WarehouseService
 * bean exists, table creation and drops are repeated there, and all SQL is qualified with the
 * configured schema name.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureDefinitionCapsule;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.utils.StructureDefinitionUtils;
import com.syvilin.utils.InstantModule;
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

@Transactional
@RequiredArgsConstructor
@Service
public class StructureDefinitionSchemaCommitterImpl implements StructureDefinitionSchemaCommitter {

    @PersistenceContext(unitName = "persistenceUnit")
    private EntityManager entityManager;

    /**
     * Read from structure.schema.name, falling back to "structure". Every generated statement is
     * qualified with this name.
     */
    @Value("${structure.schema.name:structure}")
    public String schemaName;

    private final StructureJsonMapper structureJsonMapper;
    /**
     * Wrapped in Optional so the service runs without a warehouse bean. Each warehouse call is
     * skipped when it is empty.
     */
    private final Optional<WarehouseService> warehouseService;

    @Override
    public void createTableForDefinition(StructureDefinition structureDefinition) {
        try (Session session = entityManager.unwrap(Session.class)) {
            doCreateStructure(structureDefinition, session);
        }
    }

    /**
     * The row gets a fresh random id and version 1. It is stamped as created and modified by
     * STRUCTURE_CORE at the same UTC time. It stores a capsule pairing the type with the full
     * definition, which the loader later reads back, keyed by type.
     */
    @Override
    public void insertStructureDefinitionEntry(StructureDefinition structureDefinition) {
        Map<String, Object> params = new HashMap<>();
        String sql = String.format("INSERT INTO `%s`.`structureDefinition` (`id`, `version`,`createdAtUtc`,`createdBy`, `lastModifiedAtUtc`,"
                + "`lastModifiedBy`,`jsonData`) VALUES " +
                " (:id, :version, :nowUTC, 'STRUCTURE_CORE', :nowUTC, 'STRUCTURE_CORE', :jsonData)", schemaName);
        params.put("nowUTC", InstantModule.nowToSqlDateTime());
        params.put("id", UUID.randomUUID().toString());
        params.put("version", 1);
        // Double-brace initialization builds an anonymous capsule subclass with its type and
        // definition set before it is serialized.
        params.put("jsonData", structureJsonMapper.write(new StructureDefinitionCapsule() {{
            setType(structureDefinition.getType());
            setDefinition(structureDefinition);
        }}));
        try (Session session = entityManager.unwrap(Session.class)) {
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(sql, params));
        }
    }

    @Override
    public void recreateTableForDefinition(StructureDefinition structureDefinition) {
        // The drop runs in its own session before the create, so the new table does not meet the
        // old one of the same name.
        this.dropTableForDefinition(structureDefinition);
        try (Session session = entityManager.unwrap(Session.class)) {
            this.doCreateStructure(structureDefinition, session);
        }
    }

    @Override
    public void dropTableForDefinition(StructureDefinition structureDefinition) {
        try (Session session = entityManager.unwrap(Session.class)) {
            String dropSql = StructureDefinitionUtils.generateDropTable(schemaName, structureDefinition.getType());

            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(dropSql));

            warehouseService.ifPresent(s -> s.dropTable(structureDefinition));
        }
    }

    private void doCreateStructure(StructureDefinition structureDefinition, Session session) {
        String createSql = StructureDefinitionUtils.generateCreateTable(schemaName, structureDefinition.getType());
        SqlExecutorUtils.executeUpdate(session, new SqlAndParams(createSql));
        // Only fields whose isIndex is true get extra statements. For each such field, the
        // stored-column statement runs before the index statement.
        structureDefinition.getFields().entrySet().stream().filter(e -> e.getValue().isIndex()).forEach((field) -> {
            this.executeSqlUpdate(session,
                    StructureDefinitionUtils.generateStored(schemaName, structureDefinition.getType(), field.getKey(), field.getValue()));
            this.executeSqlUpdate(session,
                    StructureDefinitionUtils.generateIndex(schemaName, structureDefinition.getType(), field.getKey(), field.getValue()));
        });

        // Creating the warehouse table also needs the definition's warehouse flag.
        // dropTableForDefinition, by contrast, asks the warehouse to drop whatever that flag says.
        warehouseService.ifPresent(s -> {
            if (structureDefinition.isWarehouse()) {
                s.createTable(structureDefinition);
            }
        });
    }

    /**
     * A blank statement is skipped rather than executed, so a generator can return an empty string
     * when a field needs nothing.
     */
    private void executeSqlUpdate(final Session session, final String sqlUpdate) {
        if (StringUtils.isNotBlank(sqlUpdate)) {
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(sqlUpdate));
        }
    }

}
