/*
 * Tests how a structure query becomes SQL: the where clause from its criteria, then sorting and
 * paging, added onto a SqlBuilder over the person type, with company available for joins. Each
 * helper selects s.id and returns the finished SQL with its named parameters, so assertions
 * compare exact text.
 */
package com.syvilin.structure.utils;

import static com.syvilin.structure.TestStructures.definition;
import static com.syvilin.structure.TestStructures.field;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.query.builder.criteria.NotCriteria;
import com.syvilin.structure.schema.StructureDefinitionsContainer;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.utils.SqlAndParams;
import com.syvilin.utils.SqlBuilder;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StructureSqlUtilsTest {

    /**
     * The cases show the indexed fields, name and code, read from a name_stored or code_stored
     * column, while city is read from jsonData.
     */
    private static final StructureDefinitionsContainer DEFINITIONS = new StructureDefinitionsContainer(Map.of(
            "person", definition("person", false, Map.of(
                    "name", field(StructureFieldType.STRING, null, true, false, true, false),
                    "city", field(StructureFieldType.STRING, null, false, false, false, false))),
            "company", definition("company", false, Map.of(
                    "code", field(StructureFieldType.STRING, null, true, false, true, true)))));

    private static SqlAndParams sql(StructureQuery.Builder query) {
        // The type is set here for every case, so callers give only criteria, paging or sorting.
        StructureQuery built = query.type("person").build();
        SqlBuilder sqlBuilder = new SqlBuilder("structure", "person", DEFINITIONS);
        sqlBuilder.select("s.id");
        StructureSqlUtils.generateWhereClauses(built, sqlBuilder);
        StructureSqlUtils.addSorting(built, sqlBuilder);
        StructureSqlUtils.addPaging(built, sqlBuilder);
        return sqlBuilder.build();
    }

    private static String where(String member, String type, Object value) {
        // Removes the fixed prefix up to WHERE; when a join sits before WHERE the prefix does not
        // match, the text stays whole, and callers then use endsWith.
        return sql(StructureQuery.builder().criteria(BasicCriteria.builder().member(member).type(type).value(value))).getSql()
                .replace("SELECT s.id FROM `structure`.`person` s\nWHERE ", "");
    }

    @Test
    void operatorsMapToSqlAndUnknownOnesAreRefused() {
        assertThat(where("$.city", "eq", "Oslo")).isEqualTo("s.jsonData -> '$.city' = :param_0");
        assertThat(where("$.city", "neq", "Oslo")).isEqualTo("s.jsonData -> '$.city' <> :param_0");
        assertThat(where("$.city", "gte", 3)).isEqualTo("s.jsonData -> '$.city' >= :param_0");
        assertThat(where("$.city", "in", List.of("a"))).isEqualTo("s.jsonData -> '$.city' in :param_0");
        assertThat(where("$.city", "json_contains", "\"a\"")).isEqualTo("JSON_CONTAINS(s.jsonData -> '$.city', :param_0)");
        assertThat(sql(StructureQuery.builder().criteria(BasicCriteria.builder().member("$.city").type("isNull")))).satisfies(s -> {
            assertThat(s.getSql()).endsWith("WHERE s.jsonData -> '$.city' IS NULL");
            assertThat(s.getParams()).isEmpty();
        });
        assertThatThrownBy(() -> where("$.city", "between", 1)).isInstanceOf(IllegalArgumentException.class);
        // A criterion of none of the known kinds makes the generator throw.
        assertThatThrownBy(() -> sql(StructureQuery.builder().criteria(() -> new Criteria() {
        }))).isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Unknown criteria type");
    }

    @Test
    void caseInsensitiveLikeLowersBothSides() {
        // The pattern %OS% is lowercased to %os%, and the column is read with ->>, the unquoting
        // arrow, inside lower(), so the match ignores case.
        SqlAndParams sql = sql(StructureQuery.builder().criteria(
                BasicCriteria.builder().member("$.city").type("like").value("%OS%").caseInSensitive(true)));

        assertThat(sql.getSql()).endsWith("WHERE lower(s.jsonData ->> '$.city') LIKE :param_0");
        assertThat(sql.getParams()).containsEntry("param_0", "%os%");
    }

    @Test
    void notAroundNothingIsDroppedAndGroupsAreParenthesized() {
        // A NOT with no inner criterion yields no condition, so no WHERE is written.
        assertThat(sql(StructureQuery.builder().criteria(NotCriteria.builder())).getSql()).doesNotContain("WHERE");
        // $.id and $.version map to the s.id and s.version columns rather than jsonData. Each
        // group gets parentheses, top-level criteria join with AND on new lines, and parameters
        // number 0, 1, 2 in order of appearance.
        assertThat(sql(StructureQuery.fromJson("{\"criteria\": [{\"OR\": [{\"member\": \"$.id\", \"type\": \"eq\", \"value\": 1},"
                + " {\"NOT\": {\"member\": \"$.version\", \"type\": \"gt\", \"value\": 2}}]}, {\"member\": \"$.city\", \"type\": \"eq\", \"value\": 3}]}"))
                .getSql()).endsWith("WHERE (s.id = :param_0 OR (NOT (s.version > :param_1)))\nAND s.jsonData -> '$.city' = :param_2");
        assertThat(sql(StructureQuery.fromJson("{\"criteria\": [{\"AND\": [{\"OR\": [{\"AND\": []}]}]}]}")).getSql()).doesNotContain("WHERE");
    }

    @Test
    void membersMapToStoredColumnsJoinsAndEscapedPaths() {
        assertThat(where("$.name", "eq", "Ann")).isEqualTo("s.name_stored = :param_0");
        // address is not a field of person, so the path stays in jsonData.
        assertThat(where("$.address.street", "eq", "Main")).isEqualTo("s.jsonData -> '$.address.street' = :param_0");
        // A path below a stored field is read from jsonData, not from the column.
        assertThat(where("$.name.first", "eq", "Ann")).isEqualTo("s.jsonData -> '$.name.first' = :param_0");
        assertThat(where("$.o'k", "eq", 1)).isEqualTo("s.jsonData -> '$.o''k' = :param_0");
        // company names another type, so that type is joined as jn_0 on the id at $.company.id,
        // and code then reads its stored column.
        assertThat(where("$.company.code", "eq", "C1")).endsWith(
                "\nLEFT JOIN `structure`.`company` jn_0 on jn_0.id = s.jsonData -> '$.company.id'\nWHERE jn_0.code_stored = :param_0");
        assertThat(where("$.company.city", "eq", "Oslo")).endsWith("WHERE jn_0.jsonData -> '$.city' = :param_0");
    }

    @Test
    void olderDeleteBuilderNamesItsTargetBesideAJoin() {
        // The delete builder in the service package writes DELETE s, so the statement names the
        // aliased table when a join is present.
        com.syvilin.structure.service.SqlBuilder delete = new com.syvilin.structure.service.DeleteSqlBuilder("structure", "person", Map.of());
        delete.addJoin("company");

        assertThat(delete.build().getSql()).startsWith("DELETE s FROM `structure`.`person` s\nLEFT JOIN `structure`.`company` jn_0");
    }

    @Test
    void pagingIsOneBasedAndOnlyDescReachesSql() {
        // Page 3 of length 20 skips (3 - 1) * 20 = 40 rows, so pages count from 1.
        assertThat(sql(StructureQuery.builder().page(3).pageLength(20)).getSql()).endsWith("\nLIMIT 20 OFFSET 40");
        assertThat(sql(StructureQuery.builder().sortColumn("$.name").sortDirection(" DESC ")).getSql()).endsWith("ORDER BY s.name_stored desc");
        // A direction that is not desc after trimming and ignoring case, such as this one carrying
        // extra SQL, adds nothing and leaves the default order.
        assertThat(sql(StructureQuery.builder().sortColumn("$.name").sortDirection("desc; DROP TABLE person")).getSql())
                .endsWith("ORDER BY s.name_stored");
    }
}
