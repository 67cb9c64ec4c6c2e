/*
 * Drives CancelAssignService.cancelAssign on fixture data and checks the results, what is left in
 * the use tables and the log rows. Each result is flattened to "dataId [sorted orgs] success
 * message" and the list is sorted, so the order of results and of orgs does not matter. Cases
 * cover free data, step data still held by a subordinate org, personalised copies, tree parents
 * with assigned children, vetoes from a control plugin and an extension service, failed deletes,
 * empty parameters and the new model. Both nested classes are named by class name in
 * t_bd_ctrlsetting and decide by reading the same fixture database; the plugin also records what
 * afterUnAssign receives.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.Fixture;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

public class CancelAssignServiceTest {

    /**
     * The fixture has seven rows: 1001 at 100, 110 and 120; 1002 at 100, 110 and 111; 1003 at 110.
     */
    private static final String USE_SQL = "select fdataid, fuseorgid from t_bd_material_U order by fdataid, fuseorgid";

    private static List<String> cancel(String entity, Set<Long> dataIds, Set<Long> orgIds) {
        // A successful result is expected to carry an empty message, giving "true " with a
        // trailing space; a null message would print as "null".
        return new CancelAssignService().cancelAssign(entity, dataIds, orgIds).stream()
                .map(r -> r.getDataId() + " " + r.getOrgIds().stream().sorted().collect(Collectors.toList()) + " " + r.isSuccess() + " " + r.getErrorMsg())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void freeDatumIsTakenBackWithItsRowsAndLogs() {
        Fixture.load("");
        assertEquals(List.of("1001 [120] true "), cancel("bd_material", Set.of(1001L), Set.of(120L)));
        // The datum's use register row for 120 goes along with its use row.
        assertEquals(List.of(), Fixture.rows("select * from t_bd_materialUseReg where fdataid = 1001 and fuseorgid = 120"));
        assertEquals(List.of("1001,100", "1001,110", "1002,100", "1002,110", "1002,111", "1003,110"), Fixture.rows(USE_SQL));
        // Both log rows carry org 100, the context org: a summary row and one per datum naming the
        // org.
        assertEquals(List.of("100,取消分配,操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。",
                "100,取消分配,M-FREE：在组织【华南公司】取消分配成功。"), Fixture.rows("select forgid, fopname, fopdesc from t_log_app order by fid"));
    }

    @Test
    void stepDatumIsRefusedWhileASubOrgStillHoldsIt() {
        Fixture.load("");
        assertEquals(List.of("1002 [110] false M-STEP：在【华东公司】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。"),
                cancel("bd_material", Set.of(1002L), Set.of(110L)));
        // The refusal leaves all seven rows in place.
        assertEquals(7, Fixture.rows(USE_SQL).size());
        // Asking for 110 and its subordinate 111 in one call succeeds, and both orgs come back in
        // a single result.
        assertEquals(List.of("1002 [110, 111] true "), cancel("bd_material", Set.of(1002L), Set.of(110L, 111L)));
        assertEquals(List.of("1001,100", "1001,110", "1001,120", "1002,100", "1003,110"), Fixture.rows(USE_SQL));
    }

    @Test
    void personalisedDatumIsRefused() {
        // The personalised copy 1004 of master 1001 belongs to 110, so 110 is refused while 120
        // still goes, and the same datum gets two results.
        Fixture.load("insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values (1004, 'M-FREE', '螺丝', 1001, 110, '2');");
        assertEquals(List.of("1001 [110] false M-FREE：在组织【华东公司】中存在个性化数据，请先删除个性化数据再取消分配。", "1001 [120] true "),
                cancel("bd_material", Set.of(1001L), Set.of(110L, 120L)));
    }

    @Test
    void treeParentIsRefusedWhileItsChildIsAssigned() {
        // bd_group is a tree (ftreetype '1') whose G-0101 has G-01 as parent; both are assigned to
        // 110.
        String tree = "merge into t_meta_entity key (fnumber) values ('bd_group', 't_bd_group', 'basedata', 'bos', '物料分组', 'createorg:bos_org,masterid:bd_group,parent:bd_group');"
                + "create table t_bd_group (fid bigint, fnumber varchar(50), fname varchar(100), fmasterid bigint, fcreateorgid bigint, fctrlstrategy varchar(1), fparentid bigint);"
                + "create table t_bd_groupUseReg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint, fisassign char(1), fctrlstrategy varchar(1));"
                + "create table t_bd_group_U (fdataid bigint, fuseorgid bigint); create table t_bd_groupExc (fdataid bigint, fcreateorgid bigint, fuseorgid bigint);"
                + "insert into t_bd_ctrlsetting (fentity, fctrlviewid, ftreetype) values ('bd_group', 16, '1');"
                + "insert into t_bd_group values (2001, 'G-01', '五金', 2001, 100, '2', 0), (2002, 'G-0101', '紧固件', 2002, 100, '2', 2001);"
                + "insert into t_bd_groupUseReg values (2001, 110, 100, '1', '2'), (2002, 110, 100, '1', '2');"
                + "insert into t_bd_group_U values (2001, 110), (2002, 110);";
        Fixture.load(tree);
        // The parent alone is refused while its child is still assigned in 110.
        assertEquals(List.of("2001 [110] false G-01：在组织【华东公司】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。"),
                cancel("bd_group", Set.of(2001L), Set.of(110L)));
        // Parent and child together both succeed, each with its own result.
        assertEquals(List.of("2001 [110] true ", "2002 [110] true "), cancel("bd_group", Set.of(2001L, 2002L), Set.of(110L)));
        // The parent is also assigned to 120, where the child is not, so only 110 is refused.
        Fixture.load(tree + "insert into t_bd_groupUseReg values (2001, 120, 100, '1', '2'); insert into t_bd_group_U values (2001, 120);");
        assertEquals(List.of("2001 [110] false G-01：在组织【华东公司】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。", "2001 [120] true "),
                cancel("bd_group", Set.of(2001L), Set.of(110L, 120L)));
    }

    @Test
    void pluginAndExtensionRefusePairs() throws InterruptedException {
        // The update has no where clause, so every control setting row gets the plugin and the
        // extension service; M-LOCK and M-VETO are assigned to 120.
        Fixture.load("update t_bd_ctrlsetting set fctrlplugin = '" + LockPlugin.class.getName() + "', fextservice = '" + VetoExtService.class.getName() + "';"
                + "insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fctrlstrategy) values"
                + " (1006, 'M-LOCK', '轴承', 1006, 100, '2'), (1007, 'M-VETO', '齿轮', 1007, 100, '2');"
                + "insert into t_bd_material_U values (1006, 120), (1007, 120);");
        // The plugin's reason is appended to the standard failure text, while the extension's
        // reason stands alone as the message.
        assertEquals(List.of("1001 [120] true ", "1006 [120] false M-LOCK：在组织【华南公司】取消分配失败。已被业务单据引用", "1007 [120] false 外部系统不允许取消分配"),
                cancel("bd_material", Set.of(1001L, 1006L, 1007L), Set.of(120L)));
        // Only the pair that succeeded reaches afterUnAssign; poll waits up to five seconds, so
        // the check holds whether the call comes before or after cancelAssign returns.
        assertEquals(Map.of(1001L, Set.of(120L)), LockPlugin.AFTER_UN_ASSIGN.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aFailedDeleteIsNotShownAsSuccess() {
        // With the use table dropped the delete cannot run, and the call must throw rather than
        // report success.
        Fixture.load("drop table t_bd_material_U;");
        assertThrows(IllegalStateException.class, () -> cancel("bd_material", Set.of(1001L), Set.of(120L)));
        Fixture.load("update t_bd_ctrlsetting set fnewmodel = '1'; drop table t_bd_material_U;");
        assertThrows(IllegalStateException.class, () -> cancel("bd_material", Set.of(1001L), Set.of(120L)));
        // After the new-model run no log row has been written.
        assertEquals(List.of(), Fixture.rows("select * from t_log_app"));
    }

    private static void assertRefused(String entity, Set<Long> dataIds, Set<Long> orgIds, String message) {
        List<CancelAssignResult> results = new CancelAssignService().cancelAssign(entity, dataIds, orgIds);
        // A refused request gives exactly one result, with the English message shown in the test
        // below.
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
        assertEquals(message, results.get(0).getErrorMsg());
    }

    @Test
    void emptyParametersGiveOneFailedResult() {
        Fixture.load("");
        assertRefused("bd_material", Set.of(), Set.of(110L), "dataIds is empty");
        assertRefused("bd_material", Set.of(1001L), Set.of(), "orgIds is empty");
        assertRefused("", Set.of(1001L), Set.of(110L), "entityId is empty");
    }

    @Test
    void newModelTakesBackAssignedPairsOnly() {
        Fixture.load("update t_bd_ctrlsetting set fnewmodel = '1';");
        // In the new model 1001 leaves 110 and 120 together, 1002 is refused for 110 because 111
        // still holds it, and for 120 because it was never assigned there.
        assertEquals(List.of("1001 [110, 120] true ", "1002 [110] false M-STEP：在【华东公司】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                "1002 [120] false M-STEP：未分配给组织【华南公司】，不能取消分配。"), cancel("bd_material", Set.of(1001L, 1002L), Set.of(110L, 120L)));
        // Only the two 1001 rows are gone.
        assertEquals(List.of("1001,100", "1002,100", "1002,110", "1002,111", "1003,110"), Fixture.rows(USE_SQL));
    }

    /**
     * 管控插件：编码以 -LOCK 结尾的数据不可取消分配
     */
    public static class LockPlugin implements IBaseDataCtrlPlugin {

        /**
         * Static, so the test can read what any instance built from the configured class name
         * received.
         */
        static final BlockingQueue<Map<Long, Set<Long>>> AFTER_UN_ASSIGN = new LinkedBlockingQueue<>();

        @Override
        public void afterUnAssign(String entity, Map<Long, Set<Long>> cancelData) {
            AFTER_UN_ASSIGN.add(cancelData);
        }

        @Override
        public List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignDataList) {
            List<Object[]> refused = new ArrayList<>(4);
            for (Long[] pair : unAssignDataList) {
                // pair[0] is the data id and pair[1] the org; a datum whose number ends in -LOCK
                // refuses the pair.
                if (!Fixture.rows("select 1 from t_bd_material where fnumber like '%-LOCK' and fid = " + pair[0]).isEmpty()) {
                    refused.add(new Object[]{pair[0], pair[1], "已被业务单据引用"});
                }
            }
            return refused;
        }

        @Override
        public List<Long[]> unAssignCheck(List<Long[]> unAssignDataList) {
            List<Long[]> refused = new ArrayList<>(4);
            // Reuses the detailed check and keeps just the id and org of each refusal.
            unAssignCheckWitchDetail(unAssignDataList).forEach(r -> refused.add(new Long[]{(Long) r[0], (Long) r[1]}));
            return refused;
        }
    }

    /**
     * 扩展服务：编码以 -VETO 结尾的数据不可取消分配
     */
    public static class VetoExtService implements IBaseDataSubExtService {

        @Override
        public ExtActionInfo beforeUnAssign(String entity, Map<Long, Set<Long>> cancelData) {
            // Built with true; only vetoed data get entries, as data id → org → reason.
            ExtActionInfo info = new ExtActionInfo(true);
            cancelData.forEach((dataId, orgIds) -> {
                if (!Fixture.rows("select 1 from t_bd_material where fnumber like '%-VETO' and fid = " + dataId).isEmpty()) {
                    // Every org asked for a vetoed datum gets the reason.
                    orgIds.forEach(orgId -> info.getData().computeIfAbsent(dataId, k -> new HashMap<>(4)).put(orgId, "外部系统不允许取消分配"));
                }
            });
            return info;
        }
    }
}
