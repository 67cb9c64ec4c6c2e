/*
 * Stand-in for the platform's kd.bos.db.DB, written from its callers: one JDBC connection to the H2
 * database named by the system property bos.db.url. Opening it runs the platform script
 * kd-platform.sql and the module script kd-basedata.sql. Every route goes to that one database.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    /**
     * Reads a query's result; it may throw what JDBC throws.
     */
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    private static final String DEFAULT_URL = "jdbc:h2:./target/bosdb;MODE=MSSQLServer";

    private static final String[] SCRIPTS = {"kd-platform.sql", "kd-basedata.sql"};

    private static Connection connection;

    private DB() {
    }

    /**
     * The one connection, opened on first use with the platform's and the module's tables.
     */
    public static synchronized Connection getConnection() {
        try {
            if (null == connection || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty("bos.db.url", DEFAULT_URL));
                initTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + System.getProperty("bos.db.url", DEFAULT_URL), e);
        }
    }

    /**
     * Runs the platform's and the module's table scripts (they create what is missing).
     */
    public static synchronized void initTables() {
        for (String script : SCRIPTS) {
            runScript(new InputStreamReader(DB.class.getClassLoader().getResourceAsStream(script), StandardCharsets.UTF_8));
        }
    }

    public static synchronized void runScript(Reader script) {
        try (Reader reader = script) {
            RunScript.execute(getConnection(), reader);
        } catch (Exception e) {
            throw new IllegalStateException("script failed: " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, DB::toDataSet);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + route + "] " + sql, e);
        }
    }

    public static synchronized void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + route + "] " + sql, e);
        }
    }

    /**
     * @param names the names to key each row's columns by, in their order; null takes the column labels
     */
    public static List<Map<String, Object>> readRows(ResultSet rs, List<String> names) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>(16);
        while (rs.next()) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(null == names ? meta.getColumnLabel(i) : names.get(i - 1), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<>(16);
        readRows(rs, null).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }
}
