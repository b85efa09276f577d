package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.List;

/**
 * Descriptor of essential structures.
 */
public interface EssentialStructuresDescriptor {

    /**
     * List of all essential structures.
     */
    List<StructureDefinition> essentialStructures();
}
