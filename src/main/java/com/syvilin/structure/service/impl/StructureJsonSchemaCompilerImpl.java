/*
 * Builds a draft-07 JSON Schema validator from a structure definition with the everit library.
 * Both compile methods share generateSchema. It turns each field into a property with its JSON
 * type, length limits for strings, and a format for date, time and date-time fields.
 * compileForCreate also lists the required fields. compileForUpdate lists none, so a body that is
 * missing required fields still validates.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureJsonSchemaCompiler;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StructureJsonSchemaCompilerImpl implements StructureJsonSchemaCompiler {

    @Override
    public Schema compileForCreate(StructureDefinition structureDefinition) {
        JSONObject schemaJson = generateSchema(structureDefinition);

        JSONArray requiredProperties = getRequiredCreateProperties(structureDefinition);
        // An empty "required" array is left out of the schema entirely.
        if (requiredProperties.length() > 0) {
            schemaJson.put("required", requiredProperties);
        }
        return loadSchema(schemaJson);

    }

    @Override
    public Schema compileForUpdate(StructureDefinition structureDefinition) {
        JSONObject schemaJson = generateSchema(structureDefinition);
        return loadSchema(schemaJson);
    }

    private JSONObject generateSchema(StructureDefinition structureDefinition) {
        JSONObject schema = new JSONObject();
        schema.put("$schema", "http://json-schema.org/draft-07/schema#");
        schema.put("title", structureDefinition.getType() + " schema");
        schema.put("description", structureDefinition.getType() + " schema");
        schema.put("type", "object");
        schema.put("properties", getProperties(structureDefinition));
        return schema;
    }

    private Schema loadSchema(JSONObject schemaJson) {
        // draftV7Support makes the loader accept draft-07 keywords, matching the declared $schema.
        SchemaLoader loader = SchemaLoader.builder().schemaJson(schemaJson).draftV7Support().build();
        return loader.load().build();
    }

    private JSONObject getProperties(StructureDefinition structureDefinition) {
        JSONObject props = new JSONObject();
        structureDefinition.getFields().forEach((key, value) -> {
            JSONObject prop = new JSONObject();
            // The JSON type string comes from the field type's getJsonType.
            prop.put("type", value.getType().getJsonType());

            if (value.getType().equals(StructureFieldType.STRING)) {
                // min and max are strings read with Integer.parseInt, so a non-numeric value
                // throws NumberFormatException. For example, max "255" gives maxLength 255. A
                // blank min or max adds nothing.
                if (StringUtils.isNotBlank(value.getMin())) {
                    prop.put("minLength", Integer.parseInt(value.getMin()));
                }
                if (StringUtils.isNotBlank(value.getMax())) {
                    prop.put("maxLength", Integer.parseInt(value.getMax()));
                }
            } else if (value.getType().equals(StructureFieldType.DATETIME)) {
                prop.put("format", "date-time");
            } else if (value.getType().equals(StructureFieldType.DATE)) {
                prop.put("format", "date");
            } else if (value.getType().equals(StructureFieldType.TIME)) {
                prop.put("format", "time");
            }

            props.put(key, prop);
        });
        return props;
    }

    /**
     * Keys are added in the iteration order of getFields, and the caller attaches the array only
     * when it is non-empty.
     */
    private JSONArray getRequiredCreateProperties(StructureDefinition structureDefinition) {
        JSONArray props = new JSONArray();
        structureDefinition.getFields().forEach((key, value) -> {
            if (value.isRequired()) {
                props.put(key);
            }
        });
        return props;
    }

}
