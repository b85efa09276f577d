/*
 * Tests the JSON schemas compiled from a type definition. The create schema enforces required
 * fields, string length bounds and the date and date-time formats, while the update schema lets
 * through a document that lacks the required field.
 */
package com.syvilin.structure.service.impl;

import static com.syvilin.structure.TestStructures.definition;
import static com.syvilin.structure.TestStructures.field;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;

import java.util.Map;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StructureJsonSchemaCompilerImplTest {

    private final StructureJsonSchemaCompilerImpl compiler = new StructureJsonSchemaCompilerImpl();

    /**
     * name is required and must be 2 to 5 characters long; born and seen are optional but, when
     * present, must parse as a date and a date-time.
     */
    private static StructureDefinition person() {
        StructureFieldDefinition name = field(StructureFieldType.STRING, "5", true, false, false, false);
        name.setMin("2");
        return definition("person", false, Map.of(
                "name", name,
                "born", field(StructureFieldType.DATE, null, false, false, false, false),
                "seen", field(StructureFieldType.DATETIME, null, false, false, false, false)));
    }

    @Test
    void createSchemaRequiresFieldsAndChecksLengthsAndFormats() {
        Schema schema = compiler.compileForCreate(person());

        assertThatCode(() -> schema.validate(new JSONObject("{\"name\": \"Ann\", \"born\": \"1990-02-28\", \"seen\": \"2020-01-01T10:00:00Z\"}")))
                .doesNotThrowAnyException();
        // Lacks name, the one required field.
        assertThatThrownBy(() -> schema.validate(new JSONObject("{\"born\": \"1990-02-28\"}"))).isInstanceOf(ValidationException.class);
        // Annabel has 7 characters, over the max of 5; the next case, A, has 1, under the min of
        // 2.
        assertThatThrownBy(() -> schema.validate(new JSONObject("{\"name\": \"Annabel\"}"))).isInstanceOf(ValidationException.class);
        assertThatThrownBy(() -> schema.validate(new JSONObject("{\"name\": \"A\"}"))).isInstanceOf(ValidationException.class);
        // The date format takes 1990-02-28 but not 28.02.1990.
        assertThatThrownBy(() -> schema.validate(new JSONObject("{\"name\": \"Ann\", \"born\": \"28.02.1990\"}"))).isInstanceOf(ValidationException.class);
        assertThatThrownBy(() -> schema.validate(new JSONObject("{\"name\": \"Ann\", \"seen\": \"yesterday\"}"))).isInstanceOf(ValidationException.class);
    }

    @Test
    void updateSchemaRequiresNothing() {
        // There is no name here, which the create schema refuses; the update schema lets it pass,
        // so partial updates validate.
        assertThatCode(() -> compiler.compileForUpdate(person()).validate(new JSONObject("{\"born\": \"1990-02-28\"}")))
                .doesNotThrowAnyException();
    }
}
