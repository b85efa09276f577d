package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinitionsContainer;

/**
 * Loader for structure definitions.
 */
public interface StructureDefinitionSchemaLoader {

    /**
     * Get structure definitions which are currently in db.
     *
     * @return structure definitions
     */
    StructureDefinitionsContainer getLiveDefinitions();

    /**
     * Get structure definitions which should be in the db.
     *
     * @return structure definitions
     */
    StructureDefinitionsContainer getTargetDefinitions();

    /**
     * Reload definitions.
     */
    void reloadDefinitions();
}
