package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureSchema;

import java.util.Map;

public class DeleteSqlBuilder extends SqlBuilder {

    public DeleteSqlBuilder(String schema, String table, Map<String, StructureSchema> tableDefs) {
        super(schema, table, tableDefs);
    }

    /**
     * Keeps the SELECT assembly and alias s but starts the statement with DELETE s instead, so
     * the alias names the rows to delete, with joins or without.
     */
    @Override
    protected String beforeFrom() {
        return "DELETE s";
    }

}
