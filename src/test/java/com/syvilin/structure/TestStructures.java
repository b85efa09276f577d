/*
 * Builds field and type definitions for tests and installs a test type from scratch. define
 * removes the table and the structure.structureDefinition row an earlier run may have left, then
 * inserts the definition entry, creates the table and reloads the loader, so every test that calls
 * it sees the type freshly defined.
 */
package com.syvilin.structure;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Defines the test types through the committer, after clearing what an earlier run left.
 */
public final class TestStructures {

    private TestStructures() {
    }

    public static StructureFieldDefinition field(StructureFieldType type, String max, boolean required, boolean audit,
                                                 boolean index, boolean unique) {
        return new StructureFieldDefinition(type, null, max, required, audit, index, unique, null, false);
    }

    public static StructureDefinition definition(String type, boolean warehouse, Map<String, StructureFieldDefinition> fields) {
        // Map.of yields an immutable map, so the fields are copied into a HashMap the definition
        // owns.
        return new StructureDefinition(type, warehouse, new HashMap<>(fields));
    }

    public static void define(StructureDefinition definition, StructureDefinitionSchemaCommitter committer,
                              StructureDefinitionSchemaLoader loader, JdbcTemplate jdbc) {
        committer.dropTableForDefinition(definition);
        jdbc.update("DELETE FROM structure.structureDefinition WHERE type_stored = ?", definition.getType());
        committer.insertStructureDefinitionEntry(definition);
        committer.createTableForDefinition(definition);
        // Runs last so the loader reads the entry just inserted.
        loader.reloadDefinitions();
    }
}
