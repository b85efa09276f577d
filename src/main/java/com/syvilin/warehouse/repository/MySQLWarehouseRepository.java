/*
 * Builds and runs MySQL statements for a versioned warehouse table in which one id can have
 * several rows, keyed by effectiveDate, and the current row is the one whose expiredDate is NULL.
 * The insert and secondary-update generators return SQL with named parameters for executeUpdate.
 * The tie-off generator returns a plain string with the id inlined, for execute. The generators
 * only build SQL and never run it. createTable and dropTable derive the table name from the
 * StructureDefinition type, and the whole class is active only under the WAREHOUSE_AWS_MYSQL
 * Spring profile.
 */
package com.syvilin.warehouse.repository;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.utils.StructureSqlUtils;
import com.syvilin.utils.InstantModule;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.utils.SqlExecutorUtils;
import com.syvilin.warehouse.WarehouseQuery;
import com.syvilin.warehouse.WarehouseUtils;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

@Repository
@Profile("WAREHOUSE_AWS_MYSQL")
public class MySQLWarehouseRepository implements WarehouseRepository {

    private static final Logger log = LoggerFactory.getLogger(MySQLWarehouseRepository.class);

    private final WarehouseUtils warehouseUtils;
    private final StructureJsonMapper structureJsonMapper;
    /**
     * lastModifiedAtUtc must be left out of the record's own columns because the insert appends
     * its own value for that column. All four keys still reach the table inside originalJson,
     * since the whole record is serialized there.
     */
    private static final List<String> SKIPPED_FIELDS = List.of("type", "createdBy", "lastModifiedAtUtc", "createdAtUtc");

    @PersistenceContext(unitName = "warehousePersistenceUnit")
    private EntityManager entityManager;

    /**
     * Every generated statement qualifies its table with this schema, which defaults to
     * "warehouse" when the property is absent.
     */
    @Value("${warehouse.schema.name:warehouse}")
    public String schemaName;

    @Override
    public SqlAndParams generateInsertStatement(Map<String, Object> updatedRecord,
                                                String destinationTable) {
        // Each non-skipped key becomes a column of the same name. Its value goes through
        // getObjectSqlValue and is bound as a named parameter, so the values are never inlined
        // into the SQL.
        var keys = updatedRecord.keySet();
        var fields = new StringBuilder();
        var values = new StringBuilder();
        var params = new HashMap<String, Object>();
        keys.forEach(fieldName -> {
            if (!skipFieldForInsertStatement(fieldName)) {
                var value = getObjectSqlValue(updatedRecord.get(fieldName));
                var param = StructureSqlUtils.addParam(params, value);

                fields.append(fieldName).append(",");
                values.append(":").append(param).append(",");

            }
        });
        // Only the field list loses its trailing comma here. The values list keeps its comma
        // because the three fixed parameters are appended after it.
        fields.deleteCharAt(fields.length() - 1);

        String currentUTC = InstantModule.nowToSqlDateTime();

        String lastModifiedAtParam = StructureSqlUtils.addParam(params, currentUTC);
        // lastModifiedAtUtc and effectiveDate get the same timestamp, so a fresh row's
        // modification time equals its effective start.
        String effectiveDateParam = StructureSqlUtils.addParam(params, currentUTC);
        String originalJsonParam = StructureSqlUtils.addParam(params, structureJsonMapper.write(updatedRecord));

        values.append(":").append(lastModifiedAtParam).append(",");
        values.append(":").append(effectiveDateParam).append(",");
        values.append(":").append(originalJsonParam);

        var sql = String.format("INSERT INTO `%s`.`%s` (%s, lastModifiedAtUtc, effectiveDate, originalJson) " +
                "VALUES (%s)", schemaName, destinationTable, fields, values);
        return new SqlAndParams(sql, params);
    }

    @Override
    public String generateTieOffUpdateStatement(String id, String destinationTable) {
        // The timestamp is one millisecond before now, so the expiredDate of the tied-off row
        // falls before the effectiveDate of any insert stamped afterwards with the current time.
        String currentUTC = InstantModule.instantToSqlDateTime(Instant.now().minusMillis(1L));

        // The id is escaped and embedded as a literal rather than bound, which is why this method
        // returns a String instead of SqlAndParams. Only the row with a NULL expiredDate is
        // closed.
        return String.format("UPDATE `%s`.`%s` SET lastModifiedAtUtc = '" + currentUTC + "', expiredDate = \"" +
                currentUTC + "\""
                + " where id = '%s' and expiredDate IS NULL", schemaName, destinationTable, escapeSqlLiteral(id));
    }

    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes introduced by quote handling are not
        // doubled again. For example, a'b becomes a''b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public SqlAndParams generateSecondaryUpdateStatement(Map<String, Object> previousRecord,
                                                         Map<String, Object> updatedRecord,
                                                         String id, String destinationTable) {
        MapDifference<String, Object> differences = warehouseUtils.diff(previousRecord, updatedRecord);

        // Returns null when the two records are identical, so callers must check for null before
        // executing the result.
        if (differences.areEqual()) {
            return null;
        }

        var params = new HashMap<String, Object>();

        var lastModifiedAtParam = StructureSqlUtils.addParam(params, InstantModule.nowToSqlDateTime());
        var originalJsonParam = StructureSqlUtils.addParam(params,
                structureJsonMapper.write(updatedRecord));


        StringBuilder fields = new StringBuilder("SET " +
                "`lastModifiedAtUtc` = :" + lastModifiedAtParam + ", " +
                "`originalJson` = :" + originalJsonParam);

        // Changed fields and fields the record did not have before.
        Sets.union(differences.entriesDiffering().keySet(), differences.entriesOnlyOnRight().keySet()).forEach(changedField -> {
            var value = getObjectSqlValue(updatedRecord.get(changedField));
            var param = StructureSqlUtils.addParam(params, value);

            // The column name is the raw map key, and only the value is bound as a parameter.
            fields.append(", ").append(changedField).append(" = ").append(":").append(param);
        });

        var idParam = StructureSqlUtils.addParam(params, id);
        String sql = String.format("UPDATE `%s`.`%s` %s " +
                "where id = :%s and expiredDate IS NULL", schemaName, destinationTable, fields, idParam);
        return new SqlAndParams(sql, params);
    }

    @Override
    public void delete(String id, String table) {
        var params = new HashMap<String, Object>();
        var idParam = StructureSqlUtils.addParam(params, id);
        // There is no expiredDate filter here, so every version of the id is removed.
        var deleteStatement = String.format("DELETE from `%s`.`%s` where id = :%s",
                schemaName, table, idParam);

        // Each call unwraps the Hibernate Session from the shared EntityManager, and
        // try-with-resources closes it when the block ends.
        try (var session = entityManager.unwrap(Session.class)){
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(deleteStatement, params));
        }
    }

    @Override
    public void execute(String queryString) {
        try (var session = entityManager.unwrap(Session.class)){
            SqlExecutorUtils.executeUpdate(session, new SqlAndParams(queryString));
        }

    }

    @Override
    public void executeUpdate(SqlAndParams sqlAndParams) {
        try (var session = entityManager.unwrap(Session.class)) {
            SqlExecutorUtils.executeUpdate(session, sqlAndParams);
        }
    }

    @Override
    public List<Map<String, Object>> query(WarehouseQuery warehouseQuery) {
        try (var session = entityManager.unwrap(Session.class)){
            return SqlExecutorUtils.query(session, new SqlAndParams(
                    warehouseQuery.getQuery(),
                    warehouseQuery.getParametersMap()));
        }
    }

    @Override
    public void dropTable(StructureDefinition structureDefinition) {
        String dropSql = String.format("DROP TABLE IF EXISTS `%s`.`%s`;", schemaName, structureDefinition.getType());
        execute(dropSql);
    }

    @Override
    public void createTable(StructureDefinition structureDefinition) {
        var fields = new StringBuilder();
        // Every generated column line ends with a comma. This works because the PRIMARY KEY clause
        // always follows the inserted field list.
        structureDefinition.getFields().forEach((key, value) -> {
            var type = value.getType();
            if (type.equals(StructureFieldType.STRING)) {
                var sqlType = getStringSqlType(value);
                fields.append("`").append(key).append("` ").append(sqlType)
                        .append(" CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,")
                        .append("\n");
            } else {
                fields.append("`").append(key).append("` ").append(type.getWarehouseSqlType())
                        .append(" DEFAULT NULL,")
                        .append("\n");
            }

        });
        var createTable = """
                CREATE TABLE IF NOT EXISTS `%s`.`%s` (
                 `id` VARCHAR(40) NOT NULL,
                 `version` INT NOT NULL,
                 `lastModifiedAtUtc` DATETIME(6) NOT NULL,
                 `lastModifiedBy` VARCHAR(255),
                 `effectiveDate` DATETIME(6) NOT NULL,
                 `expiredDate` DATETIME(6),
                 `originalJson` JSON NOT NULL,
                 %s
                PRIMARY KEY (`id`,`effectiveDate`));""".formatted(schemaName, structureDefinition.getType(),
                fields);
        execute(createTable);
    }

    private String getStringSqlType(StructureFieldDefinition value) {
        // Maps the field's max to a column type. If max is blank, the column is VARCHAR(255). If
        // max is "1000", it is VARCHAR(1000). If max is "abc" or "-5", which are not all digits,
        // the column is TEXT.
        if (StringUtils.isNotBlank(value.getMax()) && !StringUtils.isNumeric(value.getMax())) {
            return "TEXT";
        }
        var length = "255";
        if (StringUtils.isNotBlank(value.getMax())) {
            length = value.getMax();
        }

        return String.format("VARCHAR(%s)", length);
    }


    private boolean skipFieldForInsertStatement(String fieldName) {
        return SKIPPED_FIELDS.contains(fieldName);
    }

    /**
     * Converts a value before it is bound. Collections are stored as JSON text. A map with an "id"
     * key, such as {id: "42", name: "x"}, is reduced to "42", as a reference. Any other map is
     * stored as JSON. Every other value is passed through unchanged.
     */
    private Object getObjectSqlValue(Object object) {
        if (object instanceof Collection) {
            return structureJsonMapper.write(object);
        }

        if (object instanceof Map) {
            var mapObject = (Map<String, Object>) object;
            if(mapObject.containsKey("id")){
                return mapObject.get("id");
            }

            return structureJsonMapper.write(object);
        }
        return object;
    }

    public MySQLWarehouseRepository(WarehouseUtils warehouseUtils, StructureJsonMapper structureJsonMapper) {
        this.warehouseUtils = warehouseUtils;
        this.structureJsonMapper = structureJsonMapper;
    }
}
