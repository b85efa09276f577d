/*
 * Exposes two sets of structure schemas, target and live, and a call that reloads them.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureSchemasContainer;

public interface StructureSchemaLoader {

    StructureSchemasContainer getLiveSchemas();

    StructureSchemasContainer getTargetSchemas();

    void reloadStructureSchemas();
}
