/*
 * Tests assignQueryByData and getBaseDataIdsFromDb of BaseDataQueryService for bd_material, first
 * with the default settings and then with fnewmodel set to '1', where the same answers are
 * expected. assignQueryByData maps each data id to the orgs it is assigned to, as seen from the
 * querying org; the helpers turn those lists into sets so order does not matter. The remaining
 * tests pin each refusal message: blank or missing parameters, an entity that is not controlled,
 * an org that is not a control unit, a missing permission, too many ids, no usable data and data
 * rules.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.Fixture;
import kd.bos.entity.basedata.AssignQueryResponse;

class BaseDataQueryServiceTest {

    private final BaseDataQueryService service = new BaseDataQueryService();

    /**
     * 1001 goes to 110 and 120; 1002 only to 110, although it is also held by 111, which is
     * refused as not a control unit below; 1003 is absent.
     */
    private static final Map<Long, List<Long>> EXPECTED = Map.of(1001L, List.of(110L, 120L), 1002L, List.of(110L));

    private Map<Long, Set<Long>> assigned(List<Long> dataIds, Long orgId) {
        AssignQueryResponse response = service.assignQueryByData(dataIds, "bd_material", orgId, "bos");
        // No error message is expected on a successful query.
        assertEquals(null, response.getErrorMsg());
        return sets(response.getData());
    }

    private static Map<Long, Set<Long>> sets(Map<Long, List<Long>> map) {
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Set.copyOf(e.getValue())));
    }

    @Test
    void assignQueryGivesFreeDataAllOrgsAndStepDataOnlySubordinateControlUnits() {
        Fixture.load("");
        // 1003 is asked for but gives no entry in the map.
        assertEquals(sets(EXPECTED), assigned(List.of(1001L, 1002L, 1003L), 100L));
    }

    @Test
    void assignableDataAreStepDataAndTheOrgsOwnFreeMasters() {
        Fixture.load("");
        // From 100 the assignable data are 1001 and 1002, from 110 they are 1002 and 1003.
        assertEquals(Set.of(1001L, 1002L), Set.copyOf(service.getBaseDataIdsFromDb("bd_material", 100L, "bos")));
        assertEquals(Set.of(1002L, 1003L), Set.copyOf(service.getBaseDataIdsFromDb("bd_material", 110L, "bos")));
    }

    @Test
    void newModelGivesTheSameAnswers() {
        // No where clause, so every control setting row switches to the new model.
        Fixture.load("update t_bd_ctrlsetting set fnewmodel = '1';");
        assertEquals(sets(EXPECTED), assigned(List.of(1001L, 1002L, 1003L), 100L));
        assertEquals(Set.of(1002L, 1003L), Set.copyOf(service.getBaseDataIdsFromDb("bd_material", 110L, "bos")));
    }

    /**
     * Expects a refusal and that exact message; a null message means the refusal is reported per
     * data id instead.
     */
    private AssignQueryResponse refused(List<Long> dataIds, String entity, Long orgId, String appId, String message) {
        AssignQueryResponse response = service.assignQueryByData(dataIds, entity, orgId, appId);
        assertFalse(response.isSuccess(), message);
        assertEquals(message, response.getErrorMsg());
        return response;
    }

    @Test
    void refusals() {
        Fixture.load("");
        List<Long> ids = List.of(1001L, 1002L);
        // A blank entity counts as missing, just as the empty appId does two lines below.
        refused(ids, " ", 100L, "bos", "参数entity的值不存在，请输入。");
        refused(ids, "bd_material", null, "bos", "参数orgId的值不存在，请输入。");
        refused(ids, "bd_material", 100L, "", "参数appId的值不存在，请输入。");
        // An empty id list is reported as a missing parameter too.
        refused(Collections.emptyList(), "bd_material", 100L, "bos", "参数dataIds的值不存在，请输入。");
        refused(ids, "bos_org", 100L, "bos", "实体为【bos_org】的基础资料不是受控基础资料，请检查entity参数值。");
        refused(ids, "bd_material", 111L, "bos", "【111】不是CU组织，不可以执行查询。");
        refused(ids, "bd_material", 120L, "bos", "您没有“物料”的“分配查询”操作的功能权限。");
        // 5001 ids, one past the 5000 limit named in the message.
        List<Long> tooMany = LongStream.rangeClosed(1, 5001).boxed().collect(Collectors.toList());
        refused(tooMany, "bd_material", 100L, "bos", "单次查询的数据量不能超过5000条。");
        refused(List.of(1003L), "bd_material", 100L, "bos", "传入的数据中，组织无可用的分配型数据。");
    }

    @Test
    void dataRuleRefusals() {
        // With a rule that lets only number M-FREE through, 1001 passes and 1002 gets its own
        // message, while getErrorMsg stays null but isSuccess is false.
        Fixture.load("insert into t_perm_datarule values (1, 'bd_material', 'number', 'M-FREE');");
        AssignQueryResponse response = refused(List.of(1001L, 1002L), "bd_material", 100L, "bos", null);
        assertEquals(Map.of(1002L, "您没有“分配查询”操作所需的数据规则权限，请联系管理员。"), response.getErrorMsgInfo());
        // A rule matching no data refuses the whole request with a single message.
        Fixture.load("insert into t_perm_datarule values (1, 'bd_material', 'number', 'NONE');");
        refused(List.of(1001L), "bd_material", 100L, "bos", "您没有所选数据对应的“分配查询”操作所需的数据规则权限，请联系管理员。");
    }
}
