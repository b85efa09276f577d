package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import org.everit.json.schema.Schema;

/**
 * Service used to compile JsonSchema for the specific structure definition.
 */
public interface StructureJsonSchemaCompiler {

    /**
     * Build create schema for definition.
     *
     * @param definition definition to compile schema for
     * @return Schema
     */
    Schema compileForCreate(StructureDefinition definition);

    /**
     * Build update schema for definition.
     *
     * @param definition definition to compile schema for
     * @return Schema
     */
    Schema compileForUpdate(StructureDefinition definition);
}
