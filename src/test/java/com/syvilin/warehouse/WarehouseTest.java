/*
 * Tests, through the Spring context under the stubs and WAREHOUSE_AWS_MYSQL profiles, that
 * creating, updating and deleting entries of a warehouse-enabled type is mirrored into rows of
 * warehouse.wh_item. Before each test the type is defined afresh, which also creates its warehouse
 * table. The rows arrive some time after the service call, so each test polls for them, ordered by
 * effectiveDate with the oldest first.
 */
package com.syvilin.warehouse;

import static com.syvilin.structure.TestStructures.definition;
import static com.syvilin.structure.TestStructures.field;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.syvilin.structure.TestStructures;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles({"stubs", "WAREHOUSE_AWS_MYSQL"})
class WarehouseTest {

    // true marks the type for the warehouse. code is required, at most 20 long and audited, and
    // changes to it start a new warehouse row, while note is not audited.
    private static final StructureDefinition ITEM = definition("wh_item", true, Map.of(
            "code", field(StructureFieldType.STRING, "20", true, true, false, false),
            "note", field(StructureFieldType.STRING, null, false, false, false, false)));

    @Autowired
    private StructureService structureService;
    @Autowired
    private WarehouseService warehouseService;
    @Autowired
    private StructureJsonMapper structureJsonMapper;
    @Autowired
    private StructureDefinitionSchemaCommitter committer;
    @Autowired
    private StructureDefinitionSchemaLoader loader;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void defineType() {
        TestStructures.define(ITEM, committer, loader, jdbc);
    }

    private Map<String, Object> item(String code, String note) {
        return structureService.create(StructureCreateRequest.of("alice", "wh_item", new HashMap<>(Map.of("code", code, "note", note))));
    }

    private void update(Map<String, Object> entry, String field, String value) {
        // The update carries the entry's id beside the one changed field and is made as bob.
        structureService.update(StructureUpdateRequest.of("bob", "wh_item", new HashMap<>(Map.of("id", entry.get("id"), field, value))));
    }

    /**
     * The records are queued, so the rows are awaited, for ten seconds at most.
     */
    private List<Map<String, Object>> awaitRows(Object id, Predicate<List<Map<String, Object>>> condition) throws InterruptedException {
        // 100 tries with 100 ms sleeps; each try re-reads all rows of the id, oldest effectiveDate
        // first, so conditions can look at rows.get(0) for the earliest.
        for (int i = 0; i < 100; i++) {
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM warehouse.wh_item WHERE id = ? ORDER BY effectiveDate", id);
            if (condition.test(rows)) {
                return rows;
            }
            Thread.sleep(100);
        }
        // fail always throws; returning it lets the method end without another return value.
        return fail("warehouse rows of " + id + " never came");
    }

    @Test
    void definingTheTypeCreatesItsWarehouseTableAndDroppingDropsIt() {
        assertThat(jdbc.queryForList("SHOW TABLES FROM warehouse LIKE 'wh_item'", String.class)).containsExactly("wh_item");

        // Dropping the definition's table removes the warehouse table as well.
        committer.dropTableForDefinition(ITEM);

        assertThat(jdbc.queryForList("SHOW TABLES FROM warehouse LIKE 'wh_item'", String.class)).isEmpty();
    }

    @Test
    void createRecordsOneCurrentRow() throws Exception {
        Map<String, Object> entry = item("A", "first");

        // The first row holds version 1, no expiredDate, and in originalJson the entry exactly as
        // create returned it.
        Map<String, Object> row = awaitRows(entry.get("id"), rows -> rows.size() == 1).get(0);

        assertThat(row).containsEntry("code", "A").containsEntry("version", 1).containsEntry("expiredDate", null);
        assertThat(row.get("effectiveDate")).isNotNull();
        assertThat(structureJsonMapper.readMap((String) row.get("originalJson"))).isEqualTo(entry);
    }

    @Test
    void plainUpdateChangesTheCurrentRowAndAuditUpdateStartsANewOne() throws Exception {
        Map<String, Object> entry = item("A", "first");
        awaitRows(entry.get("id"), rows -> rows.size() == 1);

        update(entry, "note", "second");
        // A change to note, which is not audited, rewrites the single current row and raises
        // version to 2.
        List<Map<String, Object>> rows = awaitRows(entry.get("id"), r -> "second".equals(r.get(0).get("note")));
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0)).containsEntry("version", 2).containsEntry("expiredDate", null);

        update(entry, "code", "B");
        // Changing the audited code expires the old row, which keeps code A and gets an
        // expiredDate, and adds a current row at version 3; ordering by effectiveDate puts the old
        // row first.
        rows = awaitRows(entry.get("id"), r -> r.size() == 2);
        assertThat(rows.get(0)).containsEntry("code", "A");
        assertThat(rows.get(0).get("expiredDate")).isNotNull();
        assertThat(rows.get(1)).containsEntry("code", "B").containsEntry("version", 3).containsEntry("expiredDate", null);
    }

    @Test
    void plainUpdateWritesAFieldTheEntryDidNotHaveBefore() throws Exception {
        // Created without note, so the update adds a field the first row never had.
        Map<String, Object> entry = structureService.create(StructureCreateRequest.of("alice", "wh_item", new HashMap<>(Map.of("code", "A"))));
        awaitRows(entry.get("id"), rows -> rows.size() == 1);

        update(entry, "note", "added");

        assertThat(awaitRows(entry.get("id"), rows -> "added".equals(rows.get(0).get("note")))).hasSize(1);
    }

    @Test
    void deleteByQueryExpiresTheCurrentRowAndRemovesNone() throws Exception {
        Map<String, Object> entry = item("A", "first");
        awaitRows(entry.get("id"), rows -> rows.size() == 1);

        // Deleting through the structure service leaves the warehouse row in place and only stamps
        // its expiredDate.
        structureService.delete(StructureQuery.fromJson("{\"type\": \"wh_item\", \"criteria\": [{\"member\": \"$.code\", \"type\": \"eq\", \"value\": \"A\"}]}").build());

        assertThat(awaitRows(entry.get("id"), rows -> rows.get(0).get("expiredDate") != null)).hasSize(1);
    }

    @Test
    void warehouseDeleteRemovesTheRowsOfAnId() throws Exception {
        Map<String, Object> entry = item("A", "first");
        awaitRows(entry.get("id"), rows -> rows.size() == 1);

        // Unlike the structure delete, the warehouse delete removes every row of the id, and the
        // check right after it runs without waiting.
        warehouseService.delete((String) entry.get("id"), "wh_item");

        assertThat(jdbc.queryForList("SELECT * FROM warehouse.wh_item WHERE id = ?", entry.get("id"))).isEmpty();
    }

    @Test
    void warehouseQueryReturnsTheMatchingRowsAsJson() throws Exception {
        Map<String, Object> a = item("A", "first");
        Map<String, Object> b = item("B", "second");
        awaitRows(a.get("id"), rows -> rows.size() == 1);
        awaitRows(b.get("id"), rows -> rows.size() == 1);

        // The query text runs with named parameters from the parameters map; the result comes back
        // as a JSON array string of rows, each holding the selected columns.
        JSONArray result = new JSONArray(warehouseService.executeWarehouseQuery(new JSONObject(Map.of(
                "query", "SELECT id, note FROM warehouse.wh_item WHERE code = :code",
                "parameters", Map.of("code", "B")))));

        assertThat(result.length()).isEqualTo(1);
        assertThat(result.getJSONObject(0).toMap()).isEqualTo(Map.of("id", b.get("id"), "note", "second"));
    }
}
