/*
 * Keeps two in-memory views of structure definitions. The target set is read as JSON from the
 * structureDefinition table. The live set is rebuilt from the tables that exist, with each field's
 * type, max, required and index flags overwritten from database metadata. At startup, setup loads
 * both views, creates missing essential structures through the committer and logs tables that have
 * no definition. Afterwards the definitions are reloaded every ten minutes and on
 * reloadDefinitions. The target set must be read first, because the live read filters and builds
 * from it.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureDefinitionCapsule;
import com.syvilin.structure.schema.StructureDefinitionsContainer;
import com.syvilin.structure.service.EssentialStructuresDescriptor;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.utils.StructureConstants;
import com.syvilin.structure.utils.StructureDefinitionUtils;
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

@Slf4j
@RequiredArgsConstructor
@Service
public class StructureDefinitionSchemaLoaderImpl implements StructureDefinitionSchemaLoader {

    /**
     * Spring injects every EssentialStructuresDescriptor bean. Each one supplies definitions that
     * ensureEssentialStructures makes sure exist.
     */
    private final List<EssentialStructuresDescriptor> essentialStructuresDescriptors;
    private final StructureJsonMapper structureJsonMapper;
    private final StructureDefinitionSchemaCommitter structureDefinitionSchemaCommitter;

    @PersistenceContext(unitName = "persistenceUnit")
    private EntityManager entityManager;

    @Value("${structure.schema.name:structure}")
    public String schemaName;

    /**
     * These fields are reassigned whole on each load, and volatile lets readers see the newest
     * container without locking. The fields are assigned one after another, so a reader can still
     * pair a new target set with the previous live set.
     */
    private volatile StructureDefinitionsContainer targetStructureDefinitions;
    private volatile StructureDefinitionsContainer liveStructureDefinitions;
    /**
     * Names of existing tables that have no target definition. They are lower-cased so
     * ensureEssentialStructures can compare them with a lower-cased type.
     */
    private volatile List<String> rogueTables;

    /**
     * The order matters: essentials are checked against the views loaded just before, and the
     * rogue warning comes last. Tables and rows created by ensureEssentialStructures stay out of
     * the in-memory views until the next reload.
     */
    @PostConstruct
    public void setup() {
        loadSchemaDefinitions();
        ensureEssentialStructures();
        diffTargetToLive();
    }

    @Override
    public StructureDefinitionsContainer getLiveDefinitions() {
        return liveStructureDefinitions;
    }

    @Override
    public StructureDefinitionsContainer getTargetDefinitions() {
        return targetStructureDefinitions;
    }

    @Override
    public void reloadDefinitions() {
        // Only reloads the views. It does not re-check essentials or repeat the rogue-table
        // warning.
        loadSchemaDefinitions();
    }

    /**
     * Synchronized so that startup, the scheduled reload and reloadDefinitions never interleave
     * their two reads. Target must come first because the live read filters by it.
     */
    private synchronized void loadSchemaDefinitions() {
        try (Session session = entityManager.unwrap(Session.class)) {
            readTargetStructuresDefinitions(session);
            readLiveStructuresDefinitions(session);
        }
    }

    private void readLiveStructuresDefinitions(final Session session) {
        Query query = session.createNativeQuery("SHOW TABLES");
        List<String> tables = query.getResultList();

        // Only tables with a target definition get a live definition, keyed by table name. For
        // example, tables [person, audit] with only person targeted give a live set holding person
        // and rogueTables ["audit"].
        liveStructureDefinitions = new StructureDefinitionsContainer(
                tables.stream().filter(t -> targetStructureDefinitions.contains(t))
                        .collect(Collectors.toMap(Function.identity(), t -> readTable(session, t)))
        );
        rogueTables = tables.stream().filter(t -> !targetStructureDefinitions.contains(t)).map(String::toLowerCase).collect(Collectors.toList());
    }

    private void readTargetStructuresDefinitions(final Session session) {
        // Before the first start the structureDefinition table does not exist, and nothing is
        // targeted.
        boolean tableExists = SqlExecutorUtils.count(session, new SqlAndParams(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = :schema AND table_name = :table",
                Map.of("schema", schemaName, "table", "structureDefinition"))).signum() > 0;
        // The type comes from the type_stored column, aliased to "type". toMap has no merge
        // function, so two rows with the same type make it throw IllegalStateException.
        List<Map<String, Object>> results = !tableExists ? List.of() : SqlExecutorUtils.query(session,
                new SqlAndParams(String.format("select type_stored as type, jsonData from `%s`.`structureDefinition`", schemaName), null));

        targetStructureDefinitions = new StructureDefinitionsContainer(
                results.stream().collect(
                        Collectors.toMap(
                                s -> (String) s.get("type"),
                                s -> structureJsonMapper.read((String) s.get("jsonData"), StructureDefinitionCapsule.class).getDefinition()
                        )
                )
        );
    }

    private StructureDefinition readTable(final Session session, final String table) {
        // Built from the target definition through the StructureDefinition constructor. Indexes
        // and columns are then read from the database into its fields.
        StructureDefinition definition = new StructureDefinition(targetStructureDefinitions.get(table));
        readTableIndexes(session, table, definition);
        readTableColumns(session, table, definition);
        return definition;
    }

    private void diffTargetToLive() {
        // Only logs a warning: rogue tables are left untouched.
        if (CollectionUtils.isNotEmpty(rogueTables)) {
            log.warn("These tables are not defined in your structure:\n" + StringUtils.join(rogueTables, "\n"));
        }
    }

    private void readTableIndexes(final Session session, final String table, StructureDefinition structureDefinition) {
        // doWork exposes the raw JDBC connection, which the DatabaseMetaData call needs.
        session.doWork(conn -> {
            // JDBC returns one row per column per index, unique indexes first, so for a column in
            // two indexes toMap below keeps the first row.
            ResultSet indexInfo = conn.getMetaData().getIndexInfo(schemaName, null, table, false, false);
            List<SqlIndexDefinition> results = new ArrayList<>();
            while (indexInfo.next()) {
                results.add(SqlIndexDefinition.fromIndexes(indexInfo));
            }
            indexInfo.close();
            // A column name ending in INDEXED_COLUMN_SUFFIX is mapped back to the plain field
            // name, so an index on the suffixed stored column counts as an index on that field.
            Map<String, SqlIndexDefinition> liveIndexes = results.stream().collect(
                    Collectors.toMap(i -> {
                        if (i.getColumnName().endsWith(StructureConstants.INDEXED_COLUMN_SUFFIX)) {
                            return StringUtils.substringBeforeLast(i.getColumnName(), StructureConstants.INDEXED_COLUMN_SUFFIX);
                        } else {
                            return i.getColumnName();
                        }
                    }, i -> i, (first, other) -> first)
            );
            // Every field is overwritten. A field with no matching index row gets index and unique
            // set to false, so the live view follows the database and not the stored definition.
            structureDefinition.getFields().forEach((k, v) -> {
                if (liveIndexes.containsKey(k)) {
                    SqlIndexDefinition index = liveIndexes.get(k);
                    v.setUnique(index.isUnique());
                    v.setIndex(true);
                } else {
                    v.setIndex(false);
                    v.setUnique(false);
                }
            });
        });
    }

    private void readTableColumns(final Session session, final String table, StructureDefinition structureDefinition) {
        Query query = session.createNativeQuery(String.format("DESCRIBE `%s`.`%s`", schemaName, table));
        List<Object[]> columnDefs = query.getResultList();
        // Column names are mapped back to field names with the same suffix stripping used for
        // indexes.
        Map<String, SqlColumnDefinition> liveColumns = columnDefs.stream().map(SqlColumnDefinition::fromDescribe)
                .collect(
                        Collectors.toMap(i -> {
                            if (i.getColumnName().endsWith(StructureConstants.INDEXED_COLUMN_SUFFIX)) {
                                return StringUtils.substringBeforeLast(i.getColumnName(), StructureConstants.INDEXED_COLUMN_SUFFIX);
                            } else {
                                return i.getColumnName();
                            }
                        }, i -> i)
                );
        // Fields missing from the DESCRIBE output keep the values taken from the target
        // definition. For the others, type and max come from the SQL type text, and required is
        // the inverse of nullability.
        structureDefinition.getFields().forEach((k, v) -> {
            if (liveColumns.containsKey(k)) {
                SqlColumnDefinition liveColumnDef = liveColumns.get(k);
                v.setType(StructureDefinitionUtils.parseType(liveColumnDef.getType()));
                // parseMax is given the type parsed on the line above, so setType must run first.
                v.setMax(StructureDefinitionUtils.parseMax(liveColumnDef.getType(), v.getType()));
                v.setRequired(!liveColumnDef.isNullable());
            }
        });
    }

    /**
     * For each missing essential type, its table is created, unless a table with that name already
     * exists with no definition. Then a definition row is inserted if none exists. An existing
     * definition with no table only gets its table created.
     */
    private void ensureEssentialStructures() {
        // Only types missing from the live set are handled. Every live type already has a target
        // definition, because the live set is filtered by the target set.
        for (EssentialStructuresDescriptor essentialStructuresDescriptor : essentialStructuresDescriptors) {
            List<StructureDefinition> essentials = essentialStructuresDescriptor.essentialStructures();

            for (StructureDefinition essential : essentials) {
                if (!liveStructureDefinitions.contains(essential.getType())) {
                    log.info("Essential type " + essential.getType() + " is not available. Creating...");

                    // The type is lower-cased here because rogueTables holds lower-cased names.
                    if (!rogueTables.contains(essential.getType().toLowerCase())) {
                        structureDefinitionSchemaCommitter.createTableForDefinition(essential);

                        log.info("Essential type " + essential.getType() + " successfully created");
                    } else {
                        log.warn("Essential type " + essential.getType() + " table was created before we got here. "
                                + "It may be a rogue incorrectly defined table.");
                    }

                    // The table exists by now, so the definition row has a place to go.
                    if (!targetStructureDefinitions.contains(essential.getType())) {
                        structureDefinitionSchemaCommitter.insertStructureDefinitionEntry(essential);
                    }
                }
            }
        }
    }

    /**
     * Ten minutes pass between the end of one run and the start of the next. The first run comes
     * ten minutes after startup, since setup has just loaded.
     */
    @Scheduled(fixedDelay = 10 * 60 * 1000, initialDelay = 10 * 60 * 1000)
    public void reloadSchemaDefinitions() {
        loadSchemaDefinitions();
    }

}
