/*
 * Resets the database for each test and gives a way to read query results. load drops every
 * object, recreates the tables, runs basedata.sql and then the caller's own SQL, so a test's
 * statements can update, extend or drop what the shared script loaded. It then clears the cached
 * filters and fixes the user and org in the process-wide request context. rows turns any query
 * into one comma-joined string per row, so whole tables compare as plain lists.
 */
package kd.bos.basedata;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 测试数据：清空数据库，装入 basedata.sql 与测试自己的语句
 */
public final class Fixture {

    private Fixture() {
    }

    public static void load(String extraSql) {
        // The drop has to come first, so that rows and tables left by the previous test cannot
        // leak into this one.
        DB.runScript(new StringReader("drop all objects;"));
        DB.initTables();
        DB.runScript(new InputStreamReader(Fixture.class.getResourceAsStream("/basedata.sql"), StandardCharsets.UTF_8));
        // Runs last so it sees the shared rows; an empty string adds nothing.
        DB.runScript(new StringReader(extraSql));
        for (String entity : new String[]{"bd_material", "bd_group"}) {
            // Cached filters of both entities for these four orgs are cleared, since they were
            // built from the previous test's data.
            BaseDataCtrlCache.clearBaseDataFilter(entity, Set.of(100L, 110L, 111L, 120L));
        }
        // The context is one object for the whole process, so user 1 and org 100 hold until the
        // next load.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    /**
     * @return 每行的各列以逗号连接
     */
    public static List<String> rows(String sql) {
        return DB.query(DBRoute.base, sql, new Object[0], rs -> {
            List<String> rows = new ArrayList<>(16);
            while (rs.next()) {
                List<String> values = new ArrayList<>(4);
                // JDBC columns start at 1; a SQL NULL comes back as null, which String.join writes
                // as "null", as in the expected log rows.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
                rows.add(String.join(",", values));
            }
            return rows;
        });
    }
}
