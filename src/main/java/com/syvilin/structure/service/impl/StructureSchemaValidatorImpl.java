/*
 * Validates an item against a JSON Schema with the everit library, then enforces an extra unique
 * keyword listing fields whose values must not already appear in stored items of the same type.
 * Each listed field present in the item becomes an equality query run through StructureService,
 * and any hit throws. On updates the item's own id is excluded so it cannot clash with itself.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.service.StructureSchemaValidator;
import com.syvilin.structure.service.StructureService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class StructureSchemaValidatorImpl implements StructureSchemaValidator {
    private final StructureService structureService;

    @Override
    public void validate(String type, String updateId, JSONObject query, JSONObject jsonSchema) {
        Schema schema = SchemaLoader.load(jsonSchema);
        // Throws ValidationException when the item breaks the schema, so the uniqueness queries
        // run only for schema-valid items.
        schema.validate(query);
        if (jsonSchema.has("unique")) {
            JSONArray jsonArray = jsonSchema.getJSONArray("unique");
            for (Object uniqueO : jsonArray) {
                // Entries of unique must be strings; any other entry fails with
                // ClassCastException.
                String unique = (String) uniqueO;
                // An item without this optional field has nothing to clash with.
                if (!query.has(unique)) {
                    continue;
                }
                // The value is compared as a string by the query built below.
                String value = query.getString(unique);
                StructureQuery uniqueQuery = generateUniqueQuery(type, updateId, unique, value);
                // A single matching row counts as a clash, and checking stops at the first field
                // that clashes.
                List<Map<String, Object>> existing = structureService.query(uniqueQuery);
                if (CollectionUtils.isNotEmpty(existing)) {
                    throw new ItemNotFoundException("Resource found while requesting failIfFound");
                }
            }
        }
    }

    private StructureQuery generateUniqueQuery(String type, String updateId, String unique, String value) {
        // A non-null updateId adds an id not-equal criterion so the updated item is not found as
        // its own duplicate; members use JSON paths, so unique field email gives $.email.
        if (updateId != null) {
            return StructureQuery.builder().type(type).criteria(
                BasicCriteria.builder().member("$." + unique).type("eq")
                    .string(true).value(value),
                BasicCriteria.builder().member("$.id").type("neq")
                    .string(true).value(updateId)
            ).build();
        } else {
            return StructureQuery.builder().type(type).criteria(
                    BasicCriteria.builder().member("$." + unique).type("eq")
                            .string(true).value(value)
            ).build();
        }
    }
}
