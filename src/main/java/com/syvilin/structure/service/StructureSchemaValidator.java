/*
 * Checks a JSON item of a structure type against a JSON Schema.
 */
package com.syvilin.structure.service;

import org.json.JSONObject;

public interface StructureSchemaValidator {

    void validate(String type, String updateId, JSONObject query, JSONObject jsonSchema);

}
