/*
 * Checks the rows that saveLog and saveLogBatch write to t_log_app, read back in fid order as
 * user, app, object, org, operation name, description and keyword. The batch test shows which name
 * wins when a log carries a shown name, a name bridge or neither, when a multi-language
 * description with arguments replaces the plain text, and when a long description is cut.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.Fixture;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

class BDCtrlLogServiceHelperTest {

    private static final String LOG_SQL = "select fuserid, fbizappid, fbizobjid, forgid, fopname, fopdesc, fkeyword from t_log_app order by fid";

    @BeforeEach
    void load() {
        Fixture.load("");
    }

    @Test
    void saveLogStoresOneEntryWithTheContextUserAndTheAppId() {
        BDCtrlLogServiceHelper.saveLog("bos", "bd_material", "分配", 110L, "M-FREE 分配给 华东公司");
        // User 1 comes from the context that the fixture sets; the keyword is null because saveLog
        // is given none.
        assertEquals(List.of("1,83bfebc8000017ac,bd_material,110,分配,M-FREE 分配给 华东公司,null"), Fixture.rows(LOG_SQL));
    }

    @Test
    void saveLogBatchAppliesTheNameAndDescriptionRules() {
        // At 259 characters the description is stored as its first 256 followed by "...", while
        // 258 characters are stored whole, as the later rows show.
        String longDesc = "x".repeat(259);
        BaseDataCtrlLog shown = new BaseDataCtrlLog("bos", "bd_material", "plain", 100L, longDesc);
        shown.setOpKey("assign");
        // The shown name beats the name bridge: the expected name is 分配, not the bridge's 不用.
        shown.setOpShowName("分配");
        shown.setOpNameBridge(new MultiLangEnumBridge("不用", "k0", "bos-mservice-bd"));
        BaseDataCtrlLog bridged = new BaseDataCtrlLog("bos", "bd_material", "plain", 100L, "x".repeat(258));
        bridged.setOpKey("unassign");
        bridged.setOpNameBridge(new MultiLangEnumBridge("取消分配", "k1", "bos-mservice-bd"));
        // The arguments fill %1$s and %2$s, giving "M-FREE：在组织【华东公司】取消分配" in place of the plain
        // 258-character text.
        bridged.setMultiLangDesc(new MultiLangEnumBridge("%1$s：在组织【%2$s】取消分配", "k2", "bos-mservice-bd"));
        bridged.setArgs(new String[]{"M-FREE", "华东公司"});
        bridged.setKeyWord("M-FREE");
        BaseDataCtrlLog bridgeWithoutKey = new BaseDataCtrlLog("bos", "bd_material", "plain", 100L, "x".repeat(258));
        // With no op key this bridge is not used, so the constructor's name "plain" is stored.
        bridgeWithoutKey.setOpNameBridge(new MultiLangEnumBridge("不用", "k3", "bos-mservice-bd"));
        BDCtrlLogServiceHelper.saveLogBatch(Arrays.asList(shown, bridged, bridgeWithoutKey));
        assertEquals(List.of("1,83bfebc8000017ac,bd_material,100,分配," + "x".repeat(256) + "...,null",
                "1,83bfebc8000017ac,bd_material,100,取消分配,M-FREE：在组织【华东公司】取消分配,M-FREE",
                "1,83bfebc8000017ac,bd_material,100,plain," + "x".repeat(258) + ",null"), Fixture.rows(LOG_SQL));
    }
}
