/*
 * Runs a built statement and its named parameters through a Hibernate session. Each entry point
 * creates a native query and binds every parameter by name. It then reads the rows as alias-keyed
 * maps, an affected-row count, or a single counted value.
 */
package com.syvilin.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

public class SqlExecutorUtils {
    public static List<Map<String, Object>> query(Session session, SqlAndParams sqlAndParams) {
        NativeQuery<Tuple> query = session.createNativeQuery(sqlAndParams.getSql(), Tuple.class);
        addParamsToQuery(sqlAndParams.getParams(), query);
        return mapTuples(query.getResultList());
    }

    public static int executeUpdate(Session session, SqlAndParams sqlAndParams) {
        Query query = session.createNativeQuery(sqlAndParams.getSql());
        addParamsToQuery(sqlAndParams.getParams(), query);
        return query.executeUpdate();
    }

    public static BigInteger count(Session session, SqlAndParams sqlAndParams) {
        Query query = session.createNativeQuery(sqlAndParams.getSql());
        addParamsToQuery(sqlAndParams.getParams(), query);
        // Takes the first row's value as a BigInteger. An empty result throws
        // IndexOutOfBoundsException, and any other type throws ClassCastException.
        return (BigInteger) query.getResultList().get(0);
    }

    public static void addParamsToQuery(Map<String, Object> params, Query query) {
        // A null map binds nothing.
        if (params == null) return;
        for (String paramName: params.keySet()) {
            Object paramValue = params.get(paramName);
            query.setParameter(paramName, paramValue);
        }
    }

    public static List<Map<String, Object>> mapTuples(List<Tuple> results) {
        List<Map<String, Object>> values = new ArrayList<>(results.size());
        for (Tuple result: results) {
            List<TupleElement<?>> cols = result.getElements();
            Map<String, Object> val = new HashMap<>();
            for (TupleElement<?> col: cols) {
                // Each row becomes a map from column alias to value; if an alias repeats, the last
                // value wins.
                val.put(col.getAlias(), result.get(col.getAlias()));
            }
            values.add(val);
        }
        return values;
    }
}
