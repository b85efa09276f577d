/*
 * Defines a type through the committer and checks what the loader reads back from its table,
 * including after an extra index and a reload. It then recreates the table and drops it. A second
 * test turns CSV text into JSON with one header renamed.
 */
package com.syvilin.structure;

import static com.syvilin.structure.TestStructures.definition;
import static com.syvilin.structure.TestStructures.field;
import static org.assertj.core.api.Assertions.assertThat;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.CsvParser;
import com.syvilin.structure.service.CsvSchema;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("stubs")
class StructureDefinitionTest {

    @Autowired
    private StructureDefinitionSchemaCommitter committer;
    @Autowired
    private StructureDefinitionSchemaLoader loader;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private CsvParser csvParser;

    @Test
    void definedTypeIsLoadedFromItsTableAndCanBeRecreatedAndDropped() {
        StructureDefinition definition = definition("defined_part", false, Map.of(
                "code", field(StructureFieldType.STRING, "32", true, false, true, true),
                "note", field(StructureFieldType.STRING, null, false, false, false, false)));
        TestStructures.define(definition, committer, loader, jdbc);

        // The target set names the type, while the field flags are checked on the live definition
        // the loader reads from the table.
        assertThat(loader.getTargetDefinitions().contains("defined_part")).isTrue();
        StructureFieldDefinition liveCode = loader.getLiveDefinitions().get("defined_part").getFields().get("code");
        assertThat(liveCode.isIndex()).isTrue();
        assertThat(liveCode.isUnique()).isTrue();
        assertThat(liveCode.getMax()).isEqualTo("32");
        assertThat(loader.getLiveDefinitions().get("defined_part").getFields().get("note").isIndex()).isFalse();

        // A second, plain index on the same column; after the reload the field still counts as
        // unique.
        jdbc.execute("CREATE INDEX another_code_idx ON structure.defined_part (code_stored)");
        loader.reloadDefinitions();
        assertThat(loader.getLiveDefinitions().get("defined_part").getFields().get("code").isUnique()).isTrue();

        // One stored row, so the recreate can be seen to empty the table.
        jdbc.update("INSERT INTO structure.defined_part (id, version, jsonData) VALUES ('a', 1, '{\"code\": \"A1\"}')");
        committer.recreateTableForDefinition(definition);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM structure.defined_part", Integer.class)).isZero();

        committer.dropTableForDefinition(definition);
        // Dropping removes the table itself, not just its rows.
        assertThat(jdbc.queryForList("SHOW TABLES LIKE 'defined_part'", String.class)).isEmpty();
    }

    @Test
    void csvBecomesJsonUnderSwappedHeaders() throws Exception {
        CsvSchema schema = new CsvSchema();
        // name is renamed to fullName, and age keeps its header.
        schema.setHeaderSwaps(List.of("name:fullName"));

        String json = csvParser.getJsonFromCsv("name,age\nAnn,30\nBob,41", schema);

        // Values stay strings, so 30 becomes "30", and rows keep their order.
        assertThat(json).isEqualTo("[{\"fullName\":\"Ann\",\"age\":\"30\"},{\"fullName\":\"Bob\",\"age\":\"41\"}]");
    }
}
