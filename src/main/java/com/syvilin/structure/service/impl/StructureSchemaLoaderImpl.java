/*
 * Keeps two in-memory views of the structure schemas: target schemas parsed from JSON rows of
 * structureDefinition, and live schemas rebuilt from the database tables whose names match a
 * target type. A live schema starts as a copy of its target and then takes its index, unique,
 * type, max and required settings from database metadata. At startup it loads both views, creates
 * each essential type that has no live table, and logs tables that no target defines. Loading is
 * synchronized and runs again on demand and on a ten-minute schedule; readers get whichever
 * container the volatile fields last published.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureSchema;
import com.syvilin.structure.schema.StructureSchemaCapsule;
import com.syvilin.structure.schema.StructureSchemasContainer;
import com.syvilin.structure.service.EssentialStructuresDescriptor;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureSchemaCommitter;
import com.syvilin.structure.service.StructureSchemaLoader;
import com.syvilin.structure.utils.StructureConstants;
import com.syvilin.structure.utils.StructureSchemaUtils;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.utils.SqlColumnDefinition;
import com.syvilin.utils.SqlExecutorUtils;
import com.syvilin.utils.SqlIndexDefinition;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class StructureSchemaLoaderImpl implements StructureSchemaLoader {
    /**
     * The essential schemas of every descriptor are checked once at startup by
     * ensureEssentialSchemas.
     */
    private final List<EssentialStructuresDescriptor> essentialStructuresDescriptors;
    private final StructureJsonMapper structureJsonMapper;
    private final StructureSchemaCommitter structureSchemaCommitter;

    @PersistenceContext(unitName = "persistenceUnit")
    private EntityManager entityManager;

    @Value("${structure.schema.name:structure}")
    public String schemaName;

    /**
     * Both containers are fully built before assignment and replaced as a whole on each load;
     * volatile lets getters on other threads see the newest one without locking.
     */
    private volatile StructureSchemasContainer targetStructureSchemas;
    private volatile StructureSchemasContainer liveStructureSchemas;
    /**
     * Lower-cased names of tables that SHOW TABLES lists but no target schema defines.
     */
    private volatile List<String> rogueTables;

    @PostConstruct
    public void setup() {
        // Order matters: ensureEssentialSchemas reads the live, target and rogue sets filled here,
        // and diffTargetToLive logs the rogue list; essentials created in between only show up in
        // the containers at the next load.
        loadSchemaDefinition();
        ensureEssentialSchemas();
        diffTargetToLive();
    }

    @Override
    public StructureSchemasContainer getLiveSchemas() {
        return liveStructureSchemas;
    }

    @Override
    public StructureSchemasContainer getTargetSchemas() {
        return targetStructureSchemas;
    }

    @Override
    public void reloadStructureSchemas() {
        // Runs the same synchronized load as the scheduled reload.
        loadSchemaDefinition();
    }

    /**
     * Synchronized so on-demand and scheduled loads cannot interleave; target must be read first
     * because the live read filters on it and copies from it.
     */
    private synchronized void loadSchemaDefinition() {
        try (Session session = entityManager.unwrap(Session.class)) {
            readTargetStructuresSchemas(session);
            readLiveStructuresSchemas(session);
        }
    }

    private void readLiveStructuresSchemas(Session session) {
        // SHOW TABLES lists the tables of the connection's default database; the name is not taken
        // from schemaName.
        Query query = session.createNativeQuery("SHOW TABLES");
        List<String> tables = query.getResultList();
        // Only tables whose name matches a target type, ignoring case, become live schemas, each
        // built by readTable; the key keeps the table's case and the container lower-cases it.
        liveStructureSchemas = new StructureSchemasContainer(tables.stream().filter(table -> {
            return targetStructureSchemas.contains(table);
        }).collect(Collectors.toMap(Function.identity(), table -> {
            return readTable(session, table);
        })));
        // All remaining tables are rogue, lower-cased so ensureEssentialSchemas can compare them
        // with a lower-cased type.
        rogueTables = tables.stream().filter(table -> {
            return !targetStructureSchemas.contains(table);
        }).map(String::toLowerCase).collect(Collectors.toList());
    }

    private void readTargetStructuresSchemas(Session session) {
        // Selects name_stored as name and json_data as jsonData; each row's JSON is read as a
        // capsule and only its definition is kept, and two rows with the same name make toMap
        // throw IllegalStateException.
        List<Map<String, Object>> results = SqlExecutorUtils.query(session, new SqlAndParams(String.format("select name_stored as name, json_data as jsonData from `%s`.`structureDefinition`", schemaName), null));
        targetStructureSchemas = new StructureSchemasContainer(results.stream().collect(Collectors.toMap(s -> {
            return (String) s.get("name");
        }, s -> {
            return structureJsonMapper.read(s.get("jsonData"), StructureSchemaCapsule.class).getDefinition();
        })));
    }

    private StructureSchema readTable(Session session, String table) {
        // Starts from a deep copy of the target, so fields only change where the database reports
        // a value, and fields absent from the target are never added; the target container stays
        // untouched.
        StructureSchema liveSchema = new StructureSchema(targetStructureSchemas.get(table));
        // The two readers set separate settings: indexes set index and unique, columns set type,
        // max and required.
        readTableIndexes(session, table, liveSchema);
        readTableColumns(session, table, liveSchema);
        return liveSchema;
    }

    private void diffTargetToLive() {
        // Only warns; rogue tables are neither dropped nor changed here.
        if (CollectionUtils.isNotEmpty(rogueTables)) {
            log.warn("These tables are not defined in your structure:\n" + StringUtils.join(rogueTables, "\n"));
        }
    }

    private void readTableIndexes(Session session, String table, StructureSchema structureSchema) {

        session.doWork(connection -> {

            // Asks JDBC for every index of the table in catalog schemaName, with unique=false to
            // include non-unique indexes and approximate=false to ask for exact data; a
            // multi-column index gives one row per column.
            ResultSet indexInfo = connection.getMetaData().getIndexInfo(schemaName, null, table, false, false);
            List<SqlIndexDefinition> results = new ArrayList<>();
            while (indexInfo.next()) {
                results.add(SqlIndexDefinition.fromIndexes(indexInfo));
            }
            // The result set is closed before the rows, already copied into SqlIndexDefinition
            // objects, are mapped.
            indexInfo.close();
            // An index on foo_stored counts for field foo. A column listed in more than one index
            // row keeps the first, and unique indexes come first.
            Map<String, SqlIndexDefinition> liveIndexes = results.stream().collect(Collectors.toMap(indexDef -> {
                if (indexDef.getColumnName().endsWith(StructureConstants.INDEXED_COLUMN_SUFFIX)) {
                    return StringUtils.substringBeforeLast(indexDef.getColumnName(), StructureConstants.INDEXED_COLUMN_SUFFIX);
                } else {
                    return indexDef.getColumnName();
                }
            }, indexDef -> indexDef, (first, other) -> first));
            // Every target field is overwritten: with any index on its name or its stored column
            // it is marked indexed with that index's uniqueness, otherwise both flags are cleared,
            // so a unique index on email_stored marks email as index and unique.
            structureSchema.getFields().forEach((fieldName, fieldSchema) -> {
                if (liveIndexes.containsKey(fieldName)) {
                    SqlIndexDefinition indexDef = liveIndexes.get(fieldName);
                    fieldSchema.setUnique(indexDef.isUnique());
                    fieldSchema.setIndex(true);
                } else {
                    fieldSchema.setIndex(false);
                    fieldSchema.setUnique(false);
                }
            });
        });

    }

    private void readTableColumns(Session session, String table, StructureSchema structureSchema) {
        // DESCRIBE returns one row per column, and each row is parsed by
        // SqlColumnDefinition.fromDescribe.
        Query query = session.createNativeQuery(String.format("DESCRIBE `%s`.`%s`", schemaName, table));
        List<Object[]> columnDefs = query.getResultList();
        // Keys drop the stored suffix as in the index map but with no merge function, so a table
        // must not hold both foo and foo_stored, or toMap throws IllegalStateException.
        Map<String, SqlColumnDefinition> liveColumns = columnDefs.stream().map(SqlColumnDefinition::fromDescribe).collect(Collectors.toMap(columnDef -> {
            if (columnDef.getColumnName().endsWith(StructureConstants.INDEXED_COLUMN_SUFFIX)) {
                return StringUtils.substringBeforeLast(columnDef.getColumnName(), StructureConstants.INDEXED_COLUMN_SUFFIX);
            } else {
                return columnDef.getColumnName();
            }
        }, columnDef -> columnDef));
        // Only fields with a matching column change: required becomes the inverse of nullable, and
        // fields without a column keep their target values.
        structureSchema.getFields().forEach((fieldName, fieldSchema) -> {
            if (liveColumns.containsKey(fieldName)) {
                SqlColumnDefinition columnDef = liveColumns.get(fieldName);
                fieldSchema.setType(StructureSchemaUtils.parseType(columnDef.getType()));
                // parseMax reads the type just set on the line above, so these two lines must keep
                // this order.
                fieldSchema.setMax(StructureSchemaUtils.parseMax(columnDef.getType(), fieldSchema.getType()));
                fieldSchema.setRequired(!columnDef.isNullable());
            }
        });
    }

    private void ensureEssentialSchemas() {
        for (EssentialStructuresDescriptor descriptor : essentialStructuresDescriptors) {
            List<StructureSchema> essentials = descriptor.essentialStructures();
            for (StructureSchema essential : essentials) {
                // An essential type counts as present only when its table is live; if not, its
                // definition row is added when missing, and its table is created unless a rogue
                // table of that name exists.
                if (!liveStructureSchemas.contains(essential.getType())) {
                    log.info("Essential type " + essential.getType() + " is not available. Creating...");
                    if (!targetStructureSchemas.contains(essential.getType())) {
                        structureSchemaCommitter.createSchemaDefinitionEntry(essential);
                    }
                    // rogueTables was filled at load time and the definition row just added does
                    // not remove a name from it, so an existing untracked table is left as it is
                    // and only warned about.
                    if (!rogueTables.contains(essential.getType().toLowerCase())) {
                        structureSchemaCommitter.createTableForSchema(essential);
                        log.info("Essential type " + essential.getType() + " successfully created");
                    } else {
                        log.warn("Essential type " + essential.getType() + " table was created before we got here. It may be a rogue incorrectly defined table.");
                    }
                }
            }
        }
    }

    /**
     * Runs ten minutes (600000 ms) after the previous run ends, first ten minutes after startup;
     * Spring scheduling must be enabled for it to fire.
     */
    @Scheduled(fixedDelay = 10 * 60 * 1000, initialDelay = 10 * 60 * 1000)
    public void reloadSchemaDefinition() {
        loadSchemaDefinition();
    }


}
