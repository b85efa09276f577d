/*
 * Builds one parameterised SQL statement against a schema and table aliased s. Callers set the
 * selected columns, joins, conditions, ordering and paging text, and register bound values.
 * build() then joins the pieces in SQL order and returns the text with its parameter map.
 * Subclasses replace only the leading clause. The definitions container, when present, decides
 * whether each join matches on an indexed column or on a path inside jsonData.
 */
package com.syvilin.utils;

import com.syvilin.structure.schema.StructureDefinitionsContainer;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.utils.StructureConstants;
import com.syvilin.structure.utils.StructureSqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlBuilder {
    private final String schema;
    private final String table;
    private final StructureDefinitionsContainer definitionsContainer;

    private String select;
    private final Map<String, String> joins = new HashMap<>();
    private final List<String> where = new ArrayList<>();
    private String orderBy;
    private String page;

    private final Map<String, Object> params = new HashMap<>();

    public SqlBuilder(String schema, String table, StructureDefinitionsContainer definitionsContainer) {
        this.schema = schema;
        this.table = table;
        this.definitionsContainer = definitionsContainer;
    }

    public void select(String select) {
        this.select = select;
    }

    /**
     * A table already added returns its existing alias, so repeated calls share one join.
     * Otherwise the alias is the join prefix followed by the current count: 0 for the first table,
     * then 1.
     */
    public String addJoin(String otherTable) {
        if (joins.containsKey(otherTable)) return joins.get(otherTable);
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

    public String addParam(Object value) {
        return StructureSqlUtils.addParam(this.params, value);
    }

    public boolean hasTable(String table) {
        return definitionsContainer != null && definitionsContainer.contains(table);
    }

    public boolean hasIndex(String column) {
        return hasIndex(table, column);
    }

    /**
     * Returns false when there is no container, the table is unknown or the field is missing;
     * otherwise the field definition's index flag decides.
     */
    public boolean hasIndex(String table, String column) {
        if (definitionsContainer == null || !definitionsContainer.contains(table) || !definitionsContainer.get(table).getFields().containsKey(column))
            return false;

        StructureFieldDefinition fieldDefinition = definitionsContainer.get(table).getFields().get(column);

        return fieldDefinition.isIndex();
    }

    private List<String> collectJoins() {
        return joins.entrySet().stream().map(entry -> {
            // Looks on the builder's own table for a column named after the joined table plus _id.
            // If it is indexed, the join compares with that column plus the indexed suffix;
            // otherwise it compares with the id inside the JSON document. Joins come out in
            // hash-map order.
            if (hasIndex(entry.getKey() + "_id"))
                return String.format("LEFT JOIN `%s`.`%s` %s on %s.id = s.%s_id%s", schema, entry.getKey(), entry.getValue(), entry.getValue(), entry.getKey(), StructureConstants.INDEXED_COLUMN_SUFFIX);

            return String.format("LEFT JOIN `%s`.`%s` %s on %s.id = s.jsonData -> '$.%s.id'", schema, entry.getKey(), entry.getValue(), entry.getValue(), entry.getKey());
        }).collect(Collectors.toList());
    }

    public SqlAndParams build() {
        List<String> statement = new ArrayList<>();
        statement.add(fromClause());
        statement.addAll(collectJoins());

        // All conditions are combined with AND; with none, no WHERE clause is written.
        if (where.size() > 0) statement.add("WHERE " + String.join(" AND ", where));

        if (orderBy != null) statement.add("ORDER BY " + orderBy);

        if (page != null) statement.add(page);

        return new SqlAndParams(
                String.join("\n", statement),
                params
        );
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return table;
    }

    protected String fromClause() {
        return String.format("SELECT " + select + " FROM `%s`.`%s` s", schema, table);
    }
}
