/*
 * Collects the parts of one SQL statement against a single table aliased s and assembles them in
 * build: the select list, joins, WHERE conditions, ORDER BY, paging text and bound parameters.
 * Callers may set the parts in any order before calling build. addJoin returns an alias that the
 * other parts can refer to. The schema map passed to the constructor decides how each join
 * condition is written, and subclasses replace the statement head through beforeFrom.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureFieldSchema;
import com.syvilin.structure.schema.StructureSchema;
import com.syvilin.structure.utils.StructureConstants;
import com.syvilin.structure.utils.StructureSqlUtils;
import com.syvilin.utils.SqlAndParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlBuilder {

    private final String schema;
    private final String table;
    private final Map<String, StructureSchema> tableDefs;
    private String select;
    /**
     * Maps each joined table name to its alias, and the next alias number comes from this map's
     * size.
     */
    private final Map<String, String> joins = new HashMap<>();
    private final List<String> where = new ArrayList<>();
    private String orderBy;
    private String page;

    private final Map<String, Object> params = new HashMap<>();

    public SqlBuilder(String schema, String table, Map<String, StructureSchema> tableDefs) {
        this.schema = schema;
        this.table = table;
        this.tableDefs = tableDefs;
    }

    public void select(String select) {
        this.select = select;
    }

    public String addJoin(String otherTable) {
        if (joins.containsKey(otherTable)) {
            return joins.get(otherTable);
        }
        // An alias is JOIN_PREFIX plus a running count, so the first new table gets 0 and the
        // second gets 1. Asking again for a table already joined returns its existing alias.
        String key = StructureConstants.JOIN_PREFIX + joins.size();
        joins.put(otherTable, key);
        return key;
    }

    public SqlBuilder where(String where) {
        this.where.add(where);
        return this;
    }

    public void orderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void page(String page) {
        this.page = page;
    }

    /**
     * Delegates to StructureSqlUtils.addParam with the shared params map and passes its result
     * straight back. build later returns that same map beside the SQL.
     */
    public String addParam(Object value, String valueName) {
        return StructureSqlUtils.addParam(params, value);
    }

    public boolean hasTable(String table) {
        return tableDefs.containsKey(table);
    }

    public boolean hasIndex(String column) {
        return hasIndex(table, column);
    }

    /**
     * True only when the table is in the schema map, has the column, and that field is marked as
     * indexed. A missing map, table or column gives false.
     */
    public boolean hasIndex(String table, String column) {
        if (tableDefs != null && tableDefs.containsKey(table) && tableDefs.get(table)
            .getFields()
            .containsKey(column)) {
            StructureFieldSchema fieldSchema = tableDefs.get(table).getFields().get(column);
            return fieldSchema.isIndex();
        }
        return false;
    }

    private List<String> collectJoins() {
        return joins.entrySet().stream().map(entry -> {
            // indexed foreign keys are joined on the stored column, others on the JSON path
            if (hasIndex(entry.getKey() + "_id")) {
                return String.format(
                    "LEFT JOIN `%s`.`%s` %s on %s.id = s.%s_id%s",
                    schema,
                    entry.getKey(),
                    entry.getValue(),
                    entry.getValue(),
                    entry.getKey(),
                    StructureConstants.INDEXED_COLUMN_SUFFIX
                );
            }
            return String.format(
                "LEFT JOIN `%s`.`%s` %s on %s.id = s.json_data -> '$.%s.id'",
                schema,
                entry.getKey(),
                entry.getValue(),
                entry.getValue(),
                entry.getKey()
            );
        }).collect(Collectors.toList());
    }

    public SqlAndParams build() {
        List<String> statement = new ArrayList<>();
        // The lines come in this order: the head with FROM, then the joins, WHERE, ORDER BY and
        // the page text as given. They are joined with newlines, and the WHERE conditions are
        // combined with AND.
        statement.add(String.format(beforeFrom() + " FROM `%s`.`%s` s", schema, table));
        statement.addAll(collectJoins());
        if (where.size() > 0) {
            statement.add("WHERE " + String.join(" AND ", where));
        }
        if (orderBy != null) {
            statement.add("ORDER BY " + orderBy);
        }
        if (page != null) {
            statement.add(page);
        }
        return new SqlAndParams(String.join("\n", statement), params);
    }

    protected String beforeFrom() {
        return "SELECT " + select;
    }
}
