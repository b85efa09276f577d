/*
 * Turns a StructureQuery into parts of a MySQL statement held by a SqlBuilder: ORDER BY,
 * LIMIT/OFFSET paging, and a WHERE clause built from a tree of AND, OR, NOT and basic criteria.
 * Each member path is first compiled as a JsonPath. getColumnSelector then resolves it to one of
 * four targets: a real column, an indexed stored column, an extraction from jsonData, or a column
 * of a joined table that it registers with the builder. Values never enter the SQL text. Each
 * value is registered with the builder and referenced as a named :param placeholder.
 */
package com.syvilin.structure.utils;

import com.syvilin.structure.query.builder.Sorting;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.AndCriteria;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.query.builder.criteria.Criteria;
import com.syvilin.structure.query.builder.criteria.NotCriteria;
import com.syvilin.structure.query.builder.criteria.OrCriteria;
import com.syvilin.utils.SqlBuilder;
import com.jayway.jsonpath.JsonPath;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class StructureSqlUtils {

    /**
     * This only checks that the path compiles. Any failure is replaced by an
     * IllegalArgumentException that names the property, and the original cause is not kept.
     */
    public static void validateJsonProp(String name) {
        try {
            JsonPath.compile(name);
        } catch (Exception e) {
            throw new IllegalArgumentException("Property " + name + " is invalid");
        }
    }

    /**
     * Lowercases before checking, so "Orders_2" passes and "orders-2" fails. A null name throws
     * NullPointerException.
     */
    public static void validateTableName(String name) {
        if (!StringUtils.containsOnly(name.toLowerCase(), StructureConstants.ALLOWED_TABLE_CHARS))
            throw new IllegalArgumentException("Type " + name + " is invalid");
    }

    /**
     * Nothing is ordered when the sorting or its column is missing. The column is validated and
     * resolved in the same way as a criteria member, so "$.id" sorts on s.id.
     */
    public static void addSorting(StructureQuery query, SqlBuilder sqlBuilder) {
        if (query.getSorting() == null || query.getSorting().getSortColumn() == null) {
            return;
        }
        String sortColumn = query.getSorting().getSortColumn();
        validateJsonProp(sortColumn);
        String sortDirection = getSafeSortDirection(query.getSorting());
        String columnSelector = getColumnSelector(sqlBuilder, sortColumn);
        // trim removes the trailing space when the direction is empty. That leaves MySQL's default
        // ascending order.
        sqlBuilder.orderBy(String.format("%s %s", columnSelector, sortDirection).trim());
    }

    public static void addPaging(StructureQuery query, SqlBuilder sqlBuilder) {
        if (query.getPaging() == null) {
            return;
        }
        int page = query.getPaging().getPage();
        int length = query.getPaging().getLength();
        // Pages count from 1. For example, page 3 with length 20 gives LIMIT 20 OFFSET 40.
        sqlBuilder.page("LIMIT " + length + " OFFSET " + ((page - 1) * length));
    }

    public static void generateWhereClauses(StructureQuery query, SqlBuilder sqlBuilder) {
        List<Criteria> criteriaList = query.getCriteria();
        if (CollectionUtils.isEmpty(criteriaList)) {
            return;
        }
        List<String> clauses = generateWhereClauses(criteriaList, sqlBuilder);
        if (CollectionUtils.isEmpty(clauses)) {
            return;
        }
        // Top-level criteria are ANDed. Blank results from null entries or empty groups were
        // already filtered out, so if none remain, no WHERE is added.
        sqlBuilder.where(StringUtils.join(clauses, "\nAND "));
    }

    public static String addParam(Map<String, Object> params, Object value) {
        // The key comes from the current size, so on an empty map the first value is param_0 and
        // the next is param_1. Equal values still get separate keys.
        String key = StructureConstants.PARAM_PREFIX + params.size();
        params.put(key, value);
        return key;
    }

    private static List<String> generateWhereClauses(List<Criteria> criteriaList, SqlBuilder sqlBuilder) {
        if (CollectionUtils.isEmpty(criteriaList)) {
            return Collections.emptyList();
        }
        // Blank clauses are dropped so that no empty operand sits between AND or OR. The returned
        // list is unmodifiable.
        return criteriaList.stream().map(criteria -> generateSingleWhereClause(criteria, sqlBuilder)).filter(StringUtils::isNotBlank).toList();
    }

    private static String generateSingleWhereClause(Criteria criteria, SqlBuilder sqlBuilder) {
        // Returns null for a null criterion, and callers drop null as blank.
        if (criteria == null) {
            return null;
        } else if (criteria instanceof OrCriteria) {
            return mapOrCriteriaToClause((OrCriteria) criteria, sqlBuilder);
        } else if (criteria instanceof AndCriteria) {
            return mapAndCriteriaToClause((AndCriteria) criteria, sqlBuilder);
        } else if (criteria instanceof NotCriteria) {
            return mapNotCriteriaToClause((NotCriteria) criteria, sqlBuilder);
        } else if (criteria instanceof BasicCriteria) {
            return mapBasicCriteriaToClause((BasicCriteria) criteria, sqlBuilder);
        } else {
            throw new IllegalArgumentException("Unknown criteria type " + criteria.getClass().getSimpleName());
        }
    }

    private static String mapAndCriteriaToClause(AndCriteria andCriteria, SqlBuilder sqlBuilder) {
        List<Criteria> criteria = andCriteria.getCriteria();
        if (CollectionUtils.isEmpty(criteria)) {
            return null;
        }
        List<String> clauses = generateWhereClauses(criteria, sqlBuilder);
        // A group whose entries all come out blank is dropped instead of emitting "()".
        if (clauses.isEmpty()) {
            return null;
        }
        return "(" + String.join(" AND ", clauses) + ")";
    }

    private static String mapOrCriteriaToClause(OrCriteria orCriteria, SqlBuilder sqlBuilder) {
        List<Criteria> criteria = orCriteria.getCriteria();
        if (CollectionUtils.isEmpty(criteria)) {
            return null;
        }
        List<String> clauses = generateWhereClauses(criteria, sqlBuilder);
        if (clauses.isEmpty()) {
            return null;
        }
        return "(" + String.join(" OR ", clauses) + ")";
    }

    /**
     * A NOT whose inner criterion is null or produces a blank clause disappears entirely instead
     * of becoming NOT ().
     */
    private static String mapNotCriteriaToClause(NotCriteria notCriteria, SqlBuilder sqlBuilder) {
        String clause = generateSingleWhereClause(notCriteria.getCriteria(), sqlBuilder);
        if (StringUtils.isBlank(clause)) {
            return null;
        }
        // For example, the inner clause "s.id = :param_0" becomes "(NOT (s.id = :param_0))".
        return String.format("(NOT (%s))", clause);
    }

    private static String mapBasicCriteriaToClause(BasicCriteria criterion, SqlBuilder sqlBuilder) {
        String member = criterion.getMember();
        String criteriaType = criterion.getType();
        // Validation runs before the selector is built, so an invalid path throws before any join
        // or parameter is registered.
        validateJsonProp(member);
        String columnSelector = getColumnSelector(sqlBuilder, member);
        // isNull and isNotNull bind no parameter. Every other type goes on to bind the criterion's
        // value.
        return switch (criteriaType) {
            case "isNull" -> String.format("%s IS NULL", columnSelector);
            case "isNotNull" -> String.format("%s IS NOT NULL", columnSelector);
            default -> mapValuedBasicCriteria(criterion, sqlBuilder, columnSelector);
        };
    }

    private static String mapValuedBasicCriteria(BasicCriteria criterion, SqlBuilder sqlBuilder, String columnSelector) {
        Object criteriaValue = criterion.getValue();
        // A null flag counts as false.
        boolean caseInSensitive = criterion.getCaseInSensitive() != null && criterion.getCaseInSensitive();
        if (criteriaValue instanceof String && caseInSensitive) {
            // Only String values are lowered. Locale.ROOT keeps the result independent of the
            // JVM's default locale.
            criteriaValue = ((String) criteriaValue).toLowerCase(Locale.ROOT);
        }
        // Lowered as unquoted text (->> in place of ->), so a JSON string compares without quotes.
        String loweredColumn = String.format("lower(%s)", columnSelector.replace(" -> '", " ->> '"));
        // The value, lowered or not, is bound once here, and the branch chosen below uses that
        // placeholder.
        String paramName = sqlBuilder.addParam(criteriaValue);
        return switch (criterion.getType()) {
            // json_contains always compares against the unlowered selector, so the case flag has
            // no effect on the column here.
            case "json_contains" -> String.format("JSON_CONTAINS(%s, :%s)", columnSelector, paramName);
            case "like" -> {
                // like lowers the column whenever the flag is set. The default branch lowers the
                // column only when the value is a String.
                if (caseInSensitive) {
                    yield String.format("%s LIKE :%s", loweredColumn, paramName);
                }
                yield String.format("%s LIKE :%s", columnSelector, paramName);
            }
            default -> {
                if (criteriaValue instanceof String && caseInSensitive) {
                    // For example, eq on "$.name" with value "Ann" and the case flag set gives
                    // lower(s.jsonData ->> '$.name') = :param_0, with "ann" bound.
                    yield String.format("%s %s :%s", loweredColumn, mapCriteriaType(criterion.getType()), paramName);
                }
                yield String.format("%s %s :%s", columnSelector, mapCriteriaType(criterion.getType()), paramName);
            }
        };

    }


    /**
     * An unknown type throws here, after its value has already been bound.
     */
    private static String mapCriteriaType(String criteriaType) {
        return switch (criteriaType) {
            case "eq" -> "=";
            case "neq" -> "<>";
            case "gt" -> ">";
            case "gte" -> ">=";
            case "lt" -> "<";
            case "lte" -> "<=";
            case "like" -> "LIKE";
            // in is followed by the single named parameter, like every other operator.
            case "in" -> "in";
            default -> throw new IllegalArgumentException("Unknown criteria type " + criteriaType);
        };
    }

    private static String getSafeSortDirection(Sorting sorting) {
        // Only "desc", ignoring case and surrounding spaces, sorts descending. Anything else,
        // including null or "asc", gives an empty string.
        if (sorting.getSortDirection() == null
                || !sorting.getSortDirection().trim().equalsIgnoreCase("desc")) {
            return "";
        }
        //do not return the input
        return "desc";
    }

    /**
     * Resolves a member path by the number of dot-separated parts. "$.id" and "$.version" in any
     * case map straight to the real columns.
     */
    private static String getColumnSelector(SqlBuilder sqlBuilder, String member) {
        if (member.equalsIgnoreCase("$." + StructureConstants.ID_COLUMN)) {
            return "s." + StructureConstants.ID_COLUMN;
        }
        if (member.equalsIgnoreCase("$." + StructureConstants.VERSION_COLUMN)) {
            return "s." + StructureConstants.VERSION_COLUMN;
        }

        // StringUtils.split drops empty tokens, so "$..a" splits the same way as "$.a".
        String[] dotSplits = StringUtils.split(member, ".");
        // Two parts, or more than two where the second part is not a known table, mean a path
        // inside this structure's own JSON. Exactly three parts whose second part names a table
        // mean a field of a joined structure.
        if (dotSplits.length == 2 || (dotSplits.length > 2 && !sqlBuilder.hasTable(dotSplits[1]))) {
            //when a dollar, length is 2
            //when a field with dots only length > 2
            String memberNoDollar = dotSplits[1];
            // Only a top-level field reads its stored column; a nested path stays in the JSON.
            if (dotSplits.length == 2 && sqlBuilder.hasIndex(memberNoDollar)) {
                return String.format("s.%s%s", memberNoDollar, StructureConstants.INDEXED_COLUMN_SUFFIX);
            }
            // For example, "$.address.city" with no table named address gives s.jsonData ->
            // '$.address.city', which is a JSON value rather than text.
            return String.format("s.%s -> '%s'", StructureConstants.JSON_DATA_COLUMN, escapeStringLiteral(member));
        } else if (dotSplits.length == 3) {
            //join is required
            String otherTable = dotSplits[1];
            // The builder adds the join and returns its alias. For "$.orders.total", the field
            // total is then read through that alias.
            String joinAlias = sqlBuilder.addJoin(otherTable);
            String memberInsideOtherTable = dotSplits[2];
            // An indexed field of the joined table reads its stored column; any other field reads
            // from that table's jsonData.
            if (sqlBuilder.hasIndex(otherTable, memberInsideOtherTable)) {
                return String.format("%s.%s%s", joinAlias, memberInsideOtherTable, StructureConstants.INDEXED_COLUMN_SUFFIX);
            }
            return String.format("%s.%s -> '$.%s'", joinAlias, StructureConstants.JSON_DATA_COLUMN, escapeStringLiteral(memberInsideOtherTable));
        }

        // Reached for a one-part path such as "$", or for more than three parts where the second
        // part is a table.
        throw new IllegalArgumentException(member + " is not supported");

    }

    /**
     * Doubles backslashes and single quotes so the path can sit inside a single-quoted SQL
     * literal. For example, $.o'k becomes $.o''k.
     */
    private static String escapeStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
