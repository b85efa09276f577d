package com.syvilin.structure.service;

import java.util.Map;

import org.json.JSONObject;

/**
 * Service to validate documents against json schemas.
 */
public interface StructureJsonSchemaValidator {

    /**
     * Validate the document for creation by the schema identified by type.
     *
     * @param type     type of the document structure
     * @param document document data
     */
    void validateCreate(String type, Map<String, Object> document);

    /**
     * Validate the document for update by the schema identified by type.
     *
     * @param type     type of the document structure
     * @param document document data
     */
    void validateUpdate(String type, Map<String, Object> document);

    /**
     * Perform validation.
     *
     * @param type     type of the entity
     * @param id       id of the entity
     * @param schema   schema to validate by
     * @param document document to be validated
     */
    void validate(String type, String id, JSONObject schema, JSONObject document);
}
