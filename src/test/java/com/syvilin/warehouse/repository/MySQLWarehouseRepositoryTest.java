/*
 * Tests, without a database, the SQL that the MySQL warehouse repository generates: the insert for
 * a new entry, and the update of the current row when an entry changes.
 */
package com.syvilin.warehouse.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.syvilin.structure.service.impl.StructureJsonMapperImpl;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.warehouse.WarehouseUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MySQLWarehouseRepositoryTest {

    private final MySQLWarehouseRepository repository = new MySQLWarehouseRepository(new WarehouseUtils(), new StructureJsonMapperImpl());

    @Test
    void insertLeavesOutCreationValuesAndWritesListsAsJsonAndReferencesById() {
        repository.schemaName = "warehouse";

        SqlAndParams insert = repository.generateInsertStatement(Map.of("id", "e1", "type", "order", "createdBy", "alice",
                "createdAtUtc", "2020-01-01 00:00:00", "lastModifiedAtUtc", "2020-01-01 00:00:00",
                "tags", List.of("a", "b"), "customer", Map.of("id", "c1", "name", "Ann")), "order");

        // type, createdBy and createdAtUtc are left out, lastModifiedAtUtc appears once, and
        // effectiveDate and originalJson close the column list.
        assertThat(insert.getSql()).startsWith("INSERT INTO `warehouse`.`order` (").contains("lastModifiedAtUtc, effectiveDate, originalJson)")
                .doesNotContain("type,").doesNotContain("createdBy").doesNotContain("createdAtUtc")
                .doesNotContainPattern("lastModifiedAtUtc.*lastModifiedAtUtc");
        // The list is bound as its JSON text, and the customer map as its id c1.
        assertThat(insert.getParams()).containsValues("e1", "[\"a\",\"b\"]", "c1").doesNotContainValue("alice");
    }

    @Test
    void secondaryUpdateNamesOnlyTheChangedFields() {
        Map<String, Object> before = Map.of("id", "e1", "code", "A", "note", "x");

        SqlAndParams update = repository.generateSecondaryUpdateStatement(before, Map.of("id", "e1", "code", "A", "note", "y"), "e1", "order");

        // Only note changed, so code is not set; the where clause ends by restricting to the
        // current row, the one whose expiredDate is null.
        assertThat(update.getSql()).contains("note = :").doesNotContain("code =").endsWith("and expiredDate IS NULL");
        assertThat(update.getParams()).containsValues("y", "e1");
        // When nothing differs, no statement is produced.
        assertThat(repository.generateSecondaryUpdateStatement(before, before, "e1", "order")).isNull();
        // A key missing from the earlier state is set too, placed after originalJson and before
        // the id condition.
        assertThat(repository.generateSecondaryUpdateStatement(before, Map.of("id", "e1", "code", "A", "note", "x", "extra", "z"), "e1", "order")
                .getSql()).contains("`originalJson` = :param_1, extra = :param_2 where id = :param_3");
    }
}
