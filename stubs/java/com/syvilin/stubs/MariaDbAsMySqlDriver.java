package com.syvilin.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stand-in JDBC driver, for the local MariaDB only: MySQL is not served to these machines. URLs
 * jdbc:stub-mysql://... are handed on to MySQL Connector/J as jdbc:mysql://..., and the statement
 * text is rewritten into what MariaDB takes: {@code x -> 'p'} becomes {@code JSON_EXTRACT(x, 'p')},
 * {@code x ->> 'p'} becomes {@code JSON_UNQUOTE(JSON_EXTRACT(x, 'p'))}, and NOT NULL after a STORED
 * generated column is dropped. ORDER BY {@code x -> 'p'} sorts as MySQL sorts JSON scalars, where
 * MariaDB's text would not: numbers by value and before strings, strings as text, the direction
 * kept. Prepared and plain statements alike.
 */
public class MariaDbAsMySqlDriver implements Driver {

    private static final String PREFIX = "jdbc:stub-mysql:";
    private static final String OPERAND = "([\\w.`]+)\\s*";
    private static final String PATH = "\\s*('(?:[^']|'')*')";
    private static final Pattern UNQUOTING_ARROW = Pattern.compile(OPERAND + "->>" + PATH);
    private static final Pattern ARROW = Pattern.compile(OPERAND + "->" + PATH);
    private static final Pattern ORDER_BY_ARROW = Pattern.compile("(ORDER\\s+BY\\s+)" + OPERAND + "->" + PATH + "(\\s+desc\\b)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern STORED_NOT_NULL = Pattern.compile("(\\)\\s*STORED)\\s+NOT\\s+NULL", Pattern.CASE_INSENSITIVE);
    private static final Set<String> SQL_TAKING_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    private final Driver mysql;

    static {
        try {
            DriverManager.registerDriver(new MariaDbAsMySqlDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public MariaDbAsMySqlDriver() throws SQLException {
        this.mysql = new com.mysql.cj.jdbc.Driver();
    }

    static String rewrite(String sql) {
        String result = ORDER_BY_ARROW.matcher(sql).replaceAll("$1JSON_TYPE($2 -> $3) NOT IN ('INTEGER', 'DOUBLE')$4, $2 -> $3 + 0$4, $2 -> $3$4");
        result = UNQUOTING_ARROW.matcher(result).replaceAll("JSON_UNQUOTE(JSON_EXTRACT($1, $2))");
        result = ARROW.matcher(result).replaceAll("JSON_EXTRACT($1, $2)");
        return STORED_NOT_NULL.matcher(result).replaceAll("$1");
    }

    @SuppressWarnings("unchecked")
    private static <T> T rewriting(T target, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_TAKING_METHODS.contains(method.getName())) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if ("createStatement".equals(method.getName())) {
                    return rewriting((Statement) result, Statement.class);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return rewriting(mysql.connect("jdbc:mysql:" + url.substring(PREFIX.length()), info), Connection.class);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return mysql.getPropertyInfo("jdbc:mysql:" + url.substring(PREFIX.length()), info);
    }

    @Override
    public int getMajorVersion() {
        return mysql.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return mysql.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
