/*
 * Exercises StructureService end to end on two types defined before each test, svc_person and
 * svc_pet, where a person's pets field references svc_pet. Tests create entries through a helper,
 * then check writes, version checks, deletion, the query language, counting, lookups, the cached
 * query service and mapping into a typed class. Some checks read the structure tables directly
 * with JdbcTemplate.
 */
package com.syvilin.structure;

import static com.syvilin.structure.TestStructures.definition;
import static com.syvilin.structure.TestStructures.field;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.schema.AbstractStructure;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.CacheableStructureQueryService;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.everit.json.schema.ValidationException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("stubs")
class StructureServiceTest {

    @Autowired
    private StructureService structureService;
    @Autowired
    private CacheableStructureQueryService cacheableStructureQueryService;
    @Autowired
    private StructureJsonMapper structureJsonMapper;
    @Autowired
    private StructureDefinitionSchemaCommitter committer;
    @Autowired
    private StructureDefinitionSchemaLoader loader;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Typed view used to check mapping, with id and audit values coming from AbstractStructure.
     */
    public static class Person extends AbstractStructure {
        public String name;
        public String city;
    }

    @BeforeEach
    void defineTypes() {
        StructureFieldDefinition pets = field(StructureFieldType.ARRAY, null, false, false, false, false);
        // Names the type that query expansions on pets read when they give no type of their own.
        pets.setReferencedStructure("svc_pet");
        TestStructures.define(definition("svc_person", false, Map.of(
                "name", field(StructureFieldType.STRING, "50", true, false, true, true),
                "city", field(StructureFieldType.STRING, null, false, false, false, false),
                "age", field(StructureFieldType.INTEGER, null, false, false, false, false),
                "pets", pets)), committer, loader, jdbc);
        TestStructures.define(definition("svc_pet", false, Map.of(
                "ownerId", field(StructureFieldType.STRING, null, true, false, true, false),
                "kind", field(StructureFieldType.STRING, null, false, false, false, false))), committer, loader, jdbc);
    }

    private Map<String, Object> person(String name, String city, int age) {
        // Every helper entry is created by alice.
        return structureService.create(StructureCreateRequest.of("alice", "svc_person",
                new HashMap<>(Map.of("name", name, "city", city, "age", age))));
    }

    private static StructureQuery query(String json) {
        return StructureQuery.fromJson(json).build();
    }

    private static List<Object> names(List<Map<String, Object>> entries) {
        return entries.stream().map(e -> e.get("name")).collect(Collectors.toList());
    }

    @Test
    void createStoresEntriesWithAuditValuesAndRefusesAnInvalidDocument() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);
        Map<String, Object> bob = person("Bob", "Rome", 41);

        // Audit values come from the request's username, and version starts at 1.
        assertThat(ann).containsEntry("name", "Ann").containsEntry("version", 1).containsEntry("createdBy", "alice")
                .containsEntry("lastModifiedBy", "alice").containsKeys("createdAtUtc", "lastModifiedAtUtc");
        assertThat(ann.get("id")).isNotEqualTo(bob.get("id"));
        assertThat(structureService.count(query("{\"type\": \"svc_person\"}"))).isEqualTo(BigInteger.TWO);
        // Without a name, the create schema refuses the document with everit's
        // ValidationException.
        assertThatThrownBy(() -> structureService.create(StructureCreateRequest.of("alice", "svc_person",
                new HashMap<>(Map.of("city", "Oslo"))))).isInstanceOf(ValidationException.class);
    }

    @Test
    void updateLaysFieldsOverTheStoredDocumentAndChecksVersionAndId() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);
        StructureUpdateRequest request = StructureUpdateRequest.of("bob", "svc_person",
                new HashMap<>(Map.of("id", ann.get("id"), "city", "Bergen")));
        // Matches the stored version 1, so the first update passes.
        request.setVersion(1);

        StructureUpdateResult result = structureService.update(request);

        // The before state keeps Oslo, and the after state lays Bergen over Ann's stored fields.
        assertThat(result.getExistingJSON()).containsEntry("city", "Oslo");
        assertThat(result.getUpdatedJSON()).containsEntry("city", "Bergen").containsEntry("name", "Ann")
                .containsEntry("version", 2).containsEntry("lastModifiedBy", "bob").containsEntry("createdBy", "alice");
        // The entry is now at version 2, so replaying the request with version 1 throws.
        assertThatThrownBy(() -> structureService.update(request)).isInstanceOf(IllegalStateException.class);
        // A random id has no entry, so update throws IllegalArgumentException.
        assertThatThrownBy(() -> structureService.update(StructureUpdateRequest.of("bob", "svc_person",
                new HashMap<>(Map.of("id", UUID.randomUUID().toString(), "city", "Oslo")))))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void persistCreatesThenUpdates() {
        StructurePersistRequest request = new StructurePersistRequest();
        request.setUsername("alice");
        request.setType("svc_person");
        request.setQuery(new HashMap<>(Map.of("name", "Ann", "city", "Oslo")));
        // The first call finds no stored id and creates, and create also writes the generated id
        // onto this request.
        Map<String, Object> created = structureService.persist(request);

        request.setQuery(new HashMap<>(Map.of("id", created.get("id"), "city", "Bergen")));
        // Now the id matches a stored entry, so persist updates it to version 2.
        Map<String, Object> updated = structureService.persist(request);

        assertThat(created).containsEntry("version", 1);
        assertThat(updated).containsEntry("id", created.get("id")).containsEntry("version", 2).containsEntry("city", "Bergen");
    }

    @Test
    void deleteRemovesTheMatchingEntries() {
        person("Ann", "Oslo", 30);
        person("Bob", "Rome", 41);

        // Only the where clause applies: Ann in Oslo goes and Bob stays.
        structureService.delete(query("{\"type\": \"svc_person\", \"criteria\": [{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"Oslo\"}]}"));

        assertThat(names(structureService.query(query("{\"type\": \"svc_person\"}")))).containsExactly("Bob");
    }

    @Test
    void queryAppliesCriteriaSortingPagingAndExpansions() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);
        person("Bob", "Rome", 41);
        person("Cid", "Oslo", 52);
        person("Dan", "Pisa", 9);
        structureService.create(StructureCreateRequest.of("alice", "svc_pet",
                new HashMap<>(Map.of("ownerId", ann.get("id"), "kind", "cat"))));

        // Oslo gives Ann and Cid, and age over 40 but not Dan gives Bob and Cid, so the matches
        // are Ann, Bob and Cid. Sorted by name descending that is Cid, Bob, Ann, and page 1 of
        // length 2 keeps Cid and Bob, so pages count from 1.
        List<Map<String, Object>> found = structureService.query(query("{\"type\": \"svc_person\", "
                + "\"criteria\": [{\"OR\": [{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"Oslo\"},"
                + " {\"AND\": [{\"member\": \"$.age\", \"type\": \"gt\", \"value\": 40}, {\"NOT\": {\"member\": \"$.name\", \"type\": \"eq\", \"value\": \"Dan\"}}]}]}],"
                + " \"sorting\": {\"sortColumn\": \"$.name\", \"sortDirection\": \"desc\"}, \"paging\": {\"page\": 1, \"length\": 2},"
                + " \"expansions\": [{\"member\": \"pets\", \"criteria\": [{\"member\": \"$.ownerId\", \"type\": \"eq\"}]}]}"));

        assertThat(names(found)).containsExactly("Cid", "Bob");
        // With no direction the sort is ascending: Dan 9, Ann 30, Bob 41, Cid 52, so page 2 of
        // length 3 holds only Cid.
        assertThat(names(structureService.query(query("{\"type\": \"svc_person\", \"sorting\": {\"sortColumn\": \"$.age\"},"
                + " \"paging\": {\"page\": 2, \"length\": 3}}")))).containsExactly("Cid");
        // Both criteria must hold, and caseInSensitive lets OSLO equal Oslo and os% match Oslo.
        assertThat(names(structureService.query(query("{\"type\": \"svc_person\", \"criteria\": ["
                + "{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"OSLO\", \"caseInSensitive\": true},"
                + " {\"member\": \"$.city\", \"type\": \"like\", \"value\": \"os%\", \"caseInSensitive\": true}]}"))))
                .containsExactlyInAnyOrder("Ann", "Cid");
        // The pets criterion has no value, so each person's id is used for ownerId and Ann's cat
        // comes back under pets.
        List<Map<String, Object>> withPets = structureService.query(query("{\"type\": \"svc_person\", "
                + "\"criteria\": [{\"member\": \"$.name\", \"type\": \"eq\", \"value\": \"Ann\"}],"
                + " \"expansions\": [{\"member\": \"pets\", \"criteria\": [{\"member\": \"$.ownerId\", \"type\": \"eq\"}]}]}"));
        assertThat((List<Map<String, Object>>) withPets.get(0).get("pets")).extracting(p -> p.get("kind")).containsExactly("cat");
    }

    @Test
    void countCountsTheMatchingEntries() {
        person("Ann", "Oslo", 30);
        person("Bob", "Rome", 41);
        person("Cid", "Oslo", 52);

        // Two of the three live in Oslo.
        assertThat(structureService.count(query("{\"type\": \"svc_person\", \"criteria\": [{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"Oslo\"}]}")))
                .isEqualTo(BigInteger.TWO);
    }

    @Test
    void lookupsFindEntriesByIdIdsVersionAndParams() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);
        Map<String, Object> bob = person("Bob", "Rome", 41);
        UUID annId = UUID.fromString((String) ann.get("id"));
        UUID bobId = UUID.fromString((String) bob.get("id"));

        assertThat(structureService.queryById("svc_person", annId)).containsEntry("name", "Ann");
        // An unknown id gives null, not an exception.
        assertThat(structureService.queryById("svc_person", UUID.randomUUID())).isNull();
        // Ann lives in Oslo, so the extra Rome criterion leaves nothing.
        assertThat(structureService.queryById("svc_person", annId, query("{\"criteria\": [{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"Rome\"}]}")))
                .isNull();
        assertThat(names(structureService.queryByIds("svc_person", List.of(annId, bobId)))).containsExactlyInAnyOrder("Ann", "Bob");
        assertThat(structureService.queryByIdAndVersion("svc_person", annId, 1)).containsEntry("name", "Ann");
        // Ann is still at version 1, so version 2 matches nothing.
        assertThat(structureService.queryByIdAndVersion("svc_person", annId, 2)).isNull();
        // Both params must hold, and Rome with 41 picks Bob.
        assertThat(names(structureService.queryWithParams("svc_person", Map.of("city", "Rome", "age", 41)))).containsExactly("Bob");
    }

    @Test
    void cachedLookupAnswersWithoutTheDatabaseAndKeepsTheTwoQueryByIdFormsApart() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);
        UUID annId = UUID.fromString((String) ann.get("id"));
        StructureQuery elsewhere = query("{\"criteria\": [{\"member\": \"$.city\", \"type\": \"eq\", \"value\": \"Rome\"}]}");

        Map<String, Object> first = cacheableStructureQueryService.queryById("svc_person", annId);
        // Empties the table directly, behind the cache.
        jdbc.update("DELETE FROM structure.svc_person");

        // The second call is answered from the cache with the very same map.
        assertThat(cacheableStructureQueryService.queryById("svc_person", annId)).isSameAs(first);
        // The three-argument form gets its own key from the method signature, so it does not reuse
        // the cached Ann and reads the now empty table.
        assertThat(cacheableStructureQueryService.queryById("svc_person", annId, elsewhere)).isNull();
    }

    @Test
    void entryReadsIntoAnAbstractStructure() {
        Map<String, Object> ann = person("Ann", "Oslo", 30);

        Person typed = structureJsonMapper.read(ann, Person.class);

        assertThat(typed.getId()).isEqualTo(ann.get("id"));
        assertThat(typed.name).isEqualTo("Ann");
        assertThat(typed.getCreatedBy()).isEqualTo("alice");
        // create writes one timestamp to both fields, so they read back equal.
        assertThat(typed.getCreatedAtUtc()).isNotNull().isEqualTo(typed.getLastModifiedAtUtc());
    }
}
