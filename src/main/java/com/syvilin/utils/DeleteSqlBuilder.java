/*
 * Turns the shared query builder into a delete statement. Only the leading clause changes, so the
 * parent's joins, conditions, ordering and paging apply unchanged.
 */
package com.syvilin.utils;

import com.syvilin.structure.schema.StructureDefinitionsContainer;

public class DeleteSqlBuilder extends SqlBuilder {
    public DeleteSqlBuilder(String schema, String table, StructureDefinitionsContainer definitionsContainer) {
        super(schema, table, definitionsContainer);
    }

    @Override
    protected String fromClause() {
        return String.format("DELETE s FROM `%s`.`%s` AS s", getSchema(), getTable());
    }
}
