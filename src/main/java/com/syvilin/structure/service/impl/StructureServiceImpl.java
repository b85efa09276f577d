/*
 * Creates, updates, deletes and reads entries of defined types, each stored as a row whose
 * jsonData holds the whole document. Writes check the document against the type's JSON schema,
 * fill in version and audit values and run native SQL. They then read the row back through query,
 * so the caller gets what the table holds. For warehouse types, when a WarehouseService is
 * present, writes also record the before and after state. Reads build SQL from a StructureQuery
 * against the live definitions, turn each row into a map and recurse for expansions, and every
 * lookup by id, ids, version or params goes through query.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureJsonSchemaValidator;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;
import com.syvilin.structure.utils.StructureConstants;
import com.syvilin.structure.utils.StructureQueryUtils;
import com.syvilin.structure.utils.StructureSqlUtils;
import com.syvilin.utils.DeleteSqlBuilder;
import com.syvilin.utils.InstantModule;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.utils.SqlBuilder;
import com.syvilin.utils.SqlExecutorUtils;
import com.syvilin.utils.TimestampModule;
import com.syvilin.warehouse.WarehouseService;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.RequiredArgsConstructor;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entries of a type live in the table `schema`.`type`: the document in jsonData, with id, version
 * and the audit values both in their columns and at the document's top level.
 */
@Transactional
@RequiredArgsConstructor
@Service
public class StructureServiceImpl implements StructureService {

    @PersistenceContext(unitName = "persistenceUnit")
    private EntityManager entityManager;

    /**
     * Schema part of every table name; it defaults to structure, the database the tests read
     * directly.
     */
    @Value("${structure.schema.name:structure}")
    public String schemaName;

    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;
    private final StructureJsonSchemaValidator structureJsonSchemaValidator;
    private final StructureJsonMapper structureJsonMapper;
    /**
     * Empty when no WarehouseService bean exists, and then no history is recorded for any type.
     */
    private final Optional<WarehouseService> warehouseService;

    @Override
    public Map<String, Object> create(StructureCreateRequest request) {
        // Fetched first so an unknown type fails with IllegalArgumentException before validation
        // or any SQL.
        StructureDefinition definition = getTargetDefinition(request.getType());
        // Checks only the caller's fields, because id, version and audit values are added
        // afterwards.
        structureJsonSchemaValidator.validateCreate(request.getType(), request.getQuery());
        if (request.getId() == null) {
            // The generated id is written onto the request itself, so a request object used again
            // already carries it.
            request.setId(UUID.randomUUID().toString());
        }
        // One timestamp serves both created and last-modified, so a fresh entry has the two equal.
        String nowUTC = InstantModule.nowToSqlDateTime();
        Map<String, Object> entry = new HashMap<>(request.getQuery());
        // A new entry starts at version 1, and update raises it by one each time.
        entry.put(StructureConstants.VERSION_COLUMN, 1);
        entry.put("createdAtUtc", nowUTC);
        entry.put("createdBy", request.getUsername());
        entry.put("lastModifiedAtUtc", nowUTC);
        entry.put("lastModifiedBy", request.getUsername());
        String sql = String.format("INSERT INTO `%s`.`%s` (`id`, `version`, `createdAtUtc`, `createdBy`, `lastModifiedAtUtc`,"
                + " `lastModifiedBy`, `jsonData`) VALUES (:id, :version, :createdAtUtc, :createdBy, :lastModifiedAtUtc,"
                + " :lastModifiedBy, :jsonData)", schemaName, request.getType());
        // executeUpdate fills the named parameters from this map, while the type name is formatted
        // into the SQL text itself.
        executeUpdate(sql, entry);

        // The entry is read back rather than returned from the map, so the result has the shape
        // toEntry gives, with timestamps as SQL datetime text.
        Map<String, Object> created = findById(request.getType(), request.getId());
        // A null before state marks a creation in the warehouse record.
        recordWarehouseEntry(definition, null, created);
        return created;
    }

    @Override
    public StructureUpdateResult update(StructureUpdateRequest request) {
        StructureDefinition definition = getTargetDefinition(request.getType());
        Map<String, Object> existing = findById(request.getType(), request.getId());
        if (existing == null) {
            throw new IllegalArgumentException("No " + request.getType() + " entry with id " + request.getId());
        }
        // An absent version skips the check; otherwise it must equal the stored one, so a request
        // at 1 against a stored 2 throws IllegalStateException and writes nothing.
        if (request.getVersion() != null && !request.getVersion().equals(existing.get(StructureConstants.VERSION_COLUMN))) {
            throw new IllegalStateException("Entry " + request.getId() + " is at version "
                    + existing.get(StructureConstants.VERSION_COLUMN) + ", not " + request.getVersion());
        }
        // The request's fields are laid over the stored entry, so fields it leaves out keep their
        // stored values.
        Map<String, Object> entry = new HashMap<>(existing);
        entry.putAll(request.getQuery());
        // Validated as the merged whole, before the version and audit values are set.
        structureJsonSchemaValidator.validateUpdate(request.getType(), entry);
        // The stored version, read as Integer, plus one: 1 becomes 2.
        entry.put(StructureConstants.VERSION_COLUMN, (Integer) existing.get(StructureConstants.VERSION_COLUMN) + 1);
        // Created values are copied from the stored entry, so request fields of those names do not
        // change them.
        entry.put("createdAtUtc", existing.get("createdAtUtc"));
        entry.put("createdBy", existing.get("createdBy"));
        entry.put("lastModifiedAtUtc", InstantModule.nowToSqlDateTime());
        entry.put("lastModifiedBy", request.getUsername());
        String sql = String.format("UPDATE `%s`.`%s` SET `version` = :version, `createdAtUtc` = :createdAtUtc,"
                + " `createdBy` = :createdBy, `lastModifiedAtUtc` = :lastModifiedAtUtc, `lastModifiedBy` = :lastModifiedBy,"
                + " `jsonData` = :jsonData WHERE `id` = :id", schemaName, request.getType());
        executeUpdate(sql, entry);

        Map<String, Object> updated = findById(request.getType(), request.getId());
        // existing is the state before the write and updated the state read back after it.
        recordWarehouseEntry(definition, existing, updated);
        return StructureUpdateResult.of(existing, updated);
    }

    @Override
    public Map<String, Object> persist(StructurePersistRequest request) {
        // An id with no stored entry falls through to create, which keeps that id instead of
        // generating one.
        if (request.getId() != null && findById(request.getType(), request.getId()) != null) {
            // The same request object goes to update, which checks its version when it is set.
            return update(request).getUpdatedJSON();
        }
        return create(request);
    }

    @Override
    public void delete(StructureQuery structureQuery) {
        String type = structureQuery.getType();
        StructureSqlUtils.validateTableName(type);
        // The matching ids are collected before the DELETE, while the rows can still be read, for
        // the warehouse deletion records.
        List<String> ids = query(structureQuery).stream()
                .map(entry -> (String) entry.get(StructureConstants.ID_COLUMN)).collect(Collectors.toList());
        // Only the where clauses are added to the DELETE, built against the live table
        // definitions.
        SqlBuilder sqlBuilder = new DeleteSqlBuilder(schemaName, type, structureDefinitionSchemaLoader.getLiveDefinitions());
        StructureSqlUtils.generateWhereClauses(structureQuery, sqlBuilder);
        try (Session session = entityManager.unwrap(Session.class)) {
            SqlExecutorUtils.executeUpdate(session, sqlBuilder.build());
        }
        // A type missing from the target definitions is still deleted, only without warehouse
        // records.
        StructureDefinition definition = structureDefinitionSchemaLoader.getTargetDefinitions().get(type);
        if (definition != null && definition.isWarehouse()) {
            // One deletion record per removed id.
            warehouseService.ifPresent(s -> ids.forEach(id -> s.recordWarehouseDeletionEntry(id, type)));
        }
    }

    /**
     * Criteria, sorting and paging, then each expansion for every entry found.
     */
    @Override
    public List<Map<String, Object>> query(StructureQuery structureQuery) {
        String type = structureQuery.getType();
        // The type is formatted into the SQL as a table name, so it is checked before building.
        StructureSqlUtils.validateTableName(type);
        SqlBuilder sqlBuilder = new SqlBuilder(schemaName, type, structureDefinitionSchemaLoader.getLiveDefinitions());
        sqlBuilder.select(StructureConstants.COLUMNS);
        StructureSqlUtils.generateWhereClauses(structureQuery, sqlBuilder);
        StructureSqlUtils.addSorting(structureQuery, sqlBuilder);
        StructureSqlUtils.addPaging(structureQuery, sqlBuilder);
        List<Map<String, Object>> entries;
        try (Session session = entityManager.unwrap(Session.class)) {
            // Each row becomes a document map through toEntry before any expansion runs.
            entries = SqlExecutorUtils.query(session, sqlBuilder.build()).stream().map(this::toEntry).collect(Collectors.toList());
        }
        for (StructureQuery expansion : structureQuery.getExpansions()) {
            // Without an explicit type, the member must be a field of this type that names a
            // referenced structure, as pets names svc_pet in the tests.
            String expansionType = expansion.getType() != null ? expansion.getType()
                    : getTargetDefinition(type).getFields().get(expansion.getMember()).getReferencedStructure();
            for (Map<String, Object> entry : entries) {
                // A fresh clone per entry takes that entry's id as default value, so criteria
                // given without a value, such as $.ownerId eq in the tests, match that entry. This
                // makes one query per entry and expansion, and nested expansions recurse.
                StructureQuery expansionQuery = StructureQueryUtils.cloneWithDefaultValue(expansion, (String) entry.get(StructureConstants.ID_COLUMN));
                expansionQuery.setType(expansionType);
                // The child entries replace whatever the document held under the member name.
                entry.put(expansion.getMember(), query(expansionQuery));
            }
        }
        return entries;
    }

    @Override
    public BigInteger count(StructureQuery structureQuery) {
        StructureSqlUtils.validateTableName(structureQuery.getType());
        SqlBuilder sqlBuilder = new SqlBuilder(schemaName, structureQuery.getType(), structureDefinitionSchemaLoader.getLiveDefinitions());
        // Same where clauses as query but no sorting or paging, so the count covers every match.
        sqlBuilder.select("COUNT(*)");
        StructureSqlUtils.generateWhereClauses(structureQuery, sqlBuilder);
        try (Session session = entityManager.unwrap(Session.class)) {
            return SqlExecutorUtils.count(session, sqlBuilder.build());
        }
    }

    @Override
    public Map<String, Object> queryById(String type, UUID id) {
        return findById(type, id.toString());
    }

    @Override
    public Map<String, Object> queryById(String type, UUID id, StructureQuery query) {
        // The given query is copied through its JSON so the caller's object is left unchanged,
        // then retargeted at the type and narrowed by the id. Its own criteria still apply, so an
        // id that fails them gives null.
        return first(query(StructureQuery.fromJson(query.toJson()).type(type).criteria(idCriteria(id.toString())).build()));
    }

    @Override
    public List<Map<String, Object>> queryByIds(String type, List<UUID> ids) {
        List<String> values = ids.stream().map(UUID::toString).collect(Collectors.toList());
        // A single IN criterion on $.id with no sorting set.
        return query(StructureQuery.builder().type(type)
                .criteria(BasicCriteria.builder().member("$." + StructureConstants.ID_COLUMN).type("in").value(values)).build());
    }

    @Override
    public Map<String, Object> queryByIdAndVersion(String type, UUID id, Integer version) {
        // Both criteria must hold, so a wrong version gives null rather than the current entry.
        return first(query(StructureQuery.builder().type(type).criteria(idCriteria(id.toString()),
                BasicCriteria.builder().member("$." + StructureConstants.VERSION_COLUMN).type("eq").value(version)).build()));
    }

    /**
     * Each param is an equality criteria on the top-level field of its name.
     */
    @Override
    public List<Map<String, Object>> queryWithParams(String type, Map<String, Object> params) {
        StructureQuery.Builder builder = StructureQuery.builder().type(type);
        // Each call adds one more equality, so all params must match; in the tests city Rome with
        // age 41 finds only Bob.
        params.forEach((name, value) -> builder.criteria(BasicCriteria.builder().member("$." + name).type("eq").value(value)));
        return query(builder.build());
    }

    private Map<String, Object> findById(String type, String id) {
        return first(query(StructureQuery.builder().type(type).criteria(idCriteria(id)).build()));
    }

    private Criteria.Builder idCriteria(String id) {
        return BasicCriteria.builder().member("$." + StructureConstants.ID_COLUMN).type("eq").value(id);
    }

    private static Map<String, Object> first(List<Map<String, Object>> entries) {
        // Null when nothing matches; with several matches, only the first in query order is
        // returned.
        return entries.isEmpty() ? null : entries.get(0);
    }

    private StructureDefinition getTargetDefinition(String type) {
        StructureDefinition definition = structureDefinitionSchemaLoader.getTargetDefinitions().get(type);
        if (definition == null) {
            throw new IllegalArgumentException("Type " + type + " is not defined");
        }
        return definition;
    }

    /**
     * Binds the entry's audit values as parameters, and the entry itself as jsonData.
     */
    private void executeUpdate(String sql, Map<String, Object> entry) {
        Map<String, Object> params = new HashMap<>();
        // Every reserved column is bound from the entry, as null where the entry lacks it.
        StructureConstants.RESERVED_FIELDS.forEach(column -> params.put(column, entry.get(column)));
        // Put after the loop so the serialized entry, audit values included, is what lands in
        // jsonData.
        params.put(StructureConstants.JSON_DATA_COLUMN, structureJsonMapper.write(entry));
        try (Session session = entityManager.unwrap(Session.class)) {
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(sql, params));
        }
    }

    /**
     * The document with the row's id, version and audit columns laid over it.
     */
    private Map<String, Object> toEntry(Map<String, Object> row) {
        Map<String, Object> entry = structureJsonMapper.readMap((String) row.get(StructureConstants.JSON_DATA_COLUMN));
        // An empty jsonData still yields a map that receives the column values.
        if (entry == null) {
            entry = new HashMap<>();
        }
        for (String column : StructureConstants.RESERVED_FIELDS) {
            // Column values overwrite document fields of the same name.
            if (!column.equals(StructureConstants.JSON_DATA_COLUMN)) {
                Object value = row.get(column);
                // Timestamps become the same SQL datetime text that create and update write.
                entry.put(column, value instanceof Timestamp ? TimestampModule.instantToSqlDateTime((Timestamp) value) : value);
            }
        }
        return entry;
    }

    private void recordWarehouseEntry(StructureDefinition definition, Map<String, Object> before, Map<String, Object> after) {
        // Only types flagged as warehouse are recorded, and each record carries the definition's
        // primary update fields.
        if (definition.isWarehouse()) {
            warehouseService.ifPresent(s -> s.recordWarehouseEntry(before, after,
                    (String) after.get(StructureConstants.ID_COLUMN), definition.getType(), definition.getPrimaryUpdateFields()));
        }
    }
}
