/*
 * Supplies, as a Spring component, the fixed list of essential structures. That list holds only
 * the definition that describes structure definitions themselves.
 */
package com.syvilin.structure.schema;

import com.syvilin.structure.service.EssentialStructuresDescriptor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Descriptor of the essential structures.
 */
@Component
public class EssentialStructureDefinitionDescriptor implements EssentialStructuresDescriptor {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StructureDefinition> essentialStructures() {
        // List.of gives an immutable list, and each call builds a new definition.
        return List.of(
                StructureDefinition.structureDefinitionDefinition()
        );
    }
}
