/*
 * Tests BaseDataDeleteAdapter.baseDataDeleteHandler the way a delete operation drives it: the
 * objects are loaded, their rows deleted, and the loaded objects handed to the handler. After a
 * personalised copy is deleted, its use register and exception rows are expected to go and its
 * master's datum to be given back, in t_bd_material_U, to the org that made the copy. With several
 * copies, each gets back its own master in its own org. A system entity only loses the use
 * relations; a datum shared within the control unit (strategy '6') comes back to the org and its
 * subordinates; the new model drops the deleted datum's use rows.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.Fixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BaseDataDeleteAdapterTest {

    private static final String USE_SQL = "select fdataid, fuseorgid from t_bd_material_U order by fdataid, fuseorgid";

    /**
     * @return 数据的使用注册行与全部例外行
     */
    private static List<String> regAndExc(long dataId) {
        // Register rows only for the given datum, but exception rows of all data, so a leftover
        // from any copy shows up.
        return Fixture.rows("select 'reg', fdataid, fuseorgid from t_bd_materialUseReg where fdataid = " + dataId
                + " union all select 'exc', fdataid, fuseorgid from t_bd_materialExc");
    }

    private static String personal() throws IOException {
        // personal.sql is read as UTF-8 and passed to the fixture as extra SQL.
        return new String(BaseDataDeleteAdapterTest.class.getResourceAsStream("/personal.sql").readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * 平台的删除操作：加载数据，删除数据行，再交给删除适配器
     */
    private static void delete(Long... dataIds) {
        // Objects are loaded while their rows still exist, before the delete below.
        DynamicObject[] objects = Arrays.stream(dataIds).map(id -> BusinessDataServiceHelper.loadSingle(id, "bd_material"))
                .toArray(DynamicObject[]::new);
        Arrays.stream(dataIds).forEach(id -> DB.executeBatch(DBRoute.basedata, "delete from t_bd_material where fid = ?",
                List.<Object[]>of(new Object[]{id})));
        BaseDataDeleteAdapter.baseDataDeleteHandler(objects);
    }

    @Test
    void deletingAPersonalisedCopyGivesTheSuperiorsDatumBack() throws IOException {
        Fixture.load(personal());
        delete(1005L);
        assertEquals(List.of(), regAndExc(1005));
        // All seven fixture rows are back, 1002,110 among them, which the system-entity case below
        // does not restore.
        assertEquals(List.of("1001,100", "1001,110", "1001,120", "1002,100", "1002,110", "1002,111", "1003,110"), Fixture.rows(USE_SQL));
    }

    @Test
    void eachCopyGetsBackItsOwnMastersDatumInItsOwnOrg() throws IOException {
        Fixture.load(personal() + "insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values"
                + " (1006, 'M-BOLT', '螺栓', 1006, 100, '1'), (1007, 'M-BOLT', '螺栓(华东)', 1006, 110, '1'), (1008, 'M-STEP', '螺母(上海)', 1002, 111, '1');"
                + "insert into t_bd_materialUseReg values (1006, 110, 100, '1', '1'); insert into t_bd_materialExc values (1006, 100, 110), (1002, 100, 111);"
                + "delete from t_bd_material_U where fdataid = 1002 and fuseorgid = 111;");
        // Three copies at once: 1005, 1007 (master 1006, made by 110) and 1008 (master 1002, made
        // by 111).
        delete(1005L, 1007L, 1008L);
        assertEquals(List.of(), Fixture.rows("select * from t_bd_materialExc"));
        // Each master returns only to its own copy's org: 1006 to 110 and 1002 to 111.
        assertEquals(List.of("1002,100", "1002,110", "1002,111", "1006,110"), Fixture.rows(USE_SQL.replace("order", "where fdataid in (1002, 1006) order")));
    }

    @Test
    void systemEntityOnlyLosesTheUseRelations() throws IOException {
        Fixture.load(personal() + "update t_bd_ctrlsetting set fsystem = '1';");
        delete(1005L);
        // Its exception row survives and 1002,110 stays missing from the use rows.
        assertEquals(List.of("exc,1002,110"), regAndExc(1005));
        assertEquals(List.of("1001,100", "1001,110", "1001,120", "1002,100", "1002,111", "1003,110"), Fixture.rows(USE_SQL));
    }

    @Test
    void sharedWithinTheControlUnitIsGivenBackToTheOrgAndItsSubordinates() {
        Fixture.load("insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values"
                + " (1008, 'M-CU', '电机', 1008, 100, '6'), (1009, 'M-CU', '电机(华东)', 1008, 110, '6');"
                + "insert into t_bd_materialExc values (1008, 100, 110); insert into t_bd_material_U values (1008, 100), (1009, 110);");
        delete(1009L);
        assertEquals(List.of(), regAndExc(1009));
        // Master 1008 comes back to 110 and also to 111, while 100 keeps its own row.
        assertEquals(List.of("1008,100", "1008,110", "1008,111"), Fixture.rows(USE_SQL.replace("order", "where fdataid >= 1008 order")));
    }

    @Test
    void newModelRemovesTheDeletedDataUseRelations() {
        Fixture.load("update t_bd_ctrlsetting set fnewmodel = '1';");
        delete(1001L);
        assertEquals(List.of(), regAndExc(1001));
        // Every use row of the deleted 1001 is gone.
        assertEquals(List.of("1002,100", "1002,110", "1002,111", "1003,110"), Fixture.rows(USE_SQL));
    }
}
