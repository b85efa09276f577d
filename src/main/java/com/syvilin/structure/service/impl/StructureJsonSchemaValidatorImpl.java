/*
 * Turns a type name into its target definition, compiles that into a JSON schema for creating or
 * for updating, and checks a document map against it after writing the map to JSON through the
 * shared mapper. An unknown type fails with IllegalArgumentException before any schema is
 * compiled. The third entry point bypasses the definitions and checks a given JSON document
 * against a given schema object.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureJsonSchemaCompiler;
import com.syvilin.structure.service.StructureJsonSchemaValidator;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Checks documents against the JSON schema compiled from the type's target definition. A document
 * that breaks it throws everit's ValidationException.
 */
@Service
@RequiredArgsConstructor
public class StructureJsonSchemaValidatorImpl implements StructureJsonSchemaValidator {

    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;
    private final StructureJsonSchemaCompiler structureJsonSchemaCompiler;
    private final StructureJsonMapper structureJsonMapper;

    @Override
    public void validateCreate(String type, Map<String, Object> document) {
        // compileForCreate is called on every check with the definition current at that moment, so
        // a reload of definitions shows up in the next check.
        structureJsonSchemaCompiler.compileForCreate(getTargetDefinition(type)).validate(toJson(document));
    }

    @Override
    public void validateUpdate(String type, Map<String, Object> document) {
        structureJsonSchemaCompiler.compileForUpdate(getTargetDefinition(type)).validate(toJson(document));
    }

    @Override
    public void validate(String type, String id, JSONObject schema, JSONObject document) {
        // Draft 7 keywords are switched on, and the schema object is loaded afresh on every call.
        Schema loaded = SchemaLoader.builder().schemaJson(schema).draftV7Support().build().load().build();
        loaded.validate(document);
    }

    private StructureDefinition getTargetDefinition(String type) {
        StructureDefinition definition = structureDefinitionSchemaLoader.getTargetDefinitions().get(type);
        if (definition == null) {
            throw new IllegalArgumentException("Type " + type + " is not defined");
        }
        return definition;
    }

    /**
     * Through the mapper, so Instant and Timestamp values become their SQL datetime text.
     */
    private JSONObject toJson(Map<String, Object> document) {
        return new JSONObject(structureJsonMapper.write(document));
    }
}
