package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

/**
 * Schema committer, service for managing Storage Schema.
 */
public interface StructureDefinitionSchemaCommitter {

    /**
     * Create table for the definition.
     */
    void createTableForDefinition(StructureDefinition definition);

    /**
     * Insert only entry for the structure definition.
     */
    void insertStructureDefinitionEntry(StructureDefinition definition);

    /**
     * Recreate table for the definition.
     */
    void recreateTableForDefinition(StructureDefinition definition);

    /**
     * Drop table associated with the specified definition.
     */
    void dropTableForDefinition(StructureDefinition definition);
}
