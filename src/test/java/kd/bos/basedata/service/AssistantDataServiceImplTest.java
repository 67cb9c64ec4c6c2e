/*
 * Checks which assistant data entries, by number, the filters from IAssistantDataService select
 * for a category and one or several orgs, against fixture data that is reloaded before every test.
 * entries(QFilter) runs a filter on bos_assistantdataentry and keeps the numbers as a set, so
 * order does not matter. entries(typeId, orgIds) picks the single-org or the list overload by how
 * many orgs are passed. The strategy and view of a category are also read, and compared as
 * strings.
 */
package kd.bos.basedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.Fixture;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class AssistantDataServiceImplTest {

    private final IAssistantDataService service = ServiceFactory.getService(IAssistantDataService.class);

    @BeforeEach
    void load() {
        Fixture.load("");
    }

    private static Set<String> entries(QFilter filter) {
        return QueryServiceHelper.query("bos_assistantdataentry", "number", new QFilter[]{filter}).stream()
                .map(entry -> entry.getString("number")).collect(Collectors.toSet());
    }

    private Set<String> entries(long typeId, Long... orgIds) {
        List<Long> orgs = Arrays.asList(orgIds);
        // Exactly one org uses the Long overload, so entries(2, 111L, 120L) goes through the list
        // overload and entries(2, 111L) does not.
        return entries(orgs.size() == 1 ? service.getAssistantDataFilter(typeId, orgs.get(0)) : service.getAssistantDataFilter(typeId, orgs));
    }

    @Test
    void orgUnderCreatorSeesEntriesOfItselfAndItsSuperiors() {
        // Org 110 gets A100 and A110, while A111 is not expected.
        assertEquals(Set.of("A100", "A110"), entries(service.getAssistantDataFilter(1L, 110L)));
    }

    @Test
    void singleOrgOutsideTheCategoryGetsNothing() {
        assertEquals(Set.of(), entries(2, 120L), "outside the creator's branch");
        assertEquals(Set.of(), entries(1, 999L), "not in the view");
        assertEquals(Set.of(), entries(9, 100L), "no such category");
    }

    @Test
    void singleOrgByStrategy() {
        assertEquals(Set.of("B110", "B111"), entries(2, 111L));
        assertEquals(Set.of("T110"), entries(3, 110L));
        assertEquals("6", service.getAssistantDataCtrlstrategy(4L));
        assertEquals("16", service.getAssistantDataCtrlView(4L));
        assertEquals("5", service.getAssistantDataCtrlstrategy(2L));
    }

    @Test
    void severalOrgsByStrategy() {
        assertEquals(Set.of("B110", "B111"), entries(2, 111L, 120L), "5, one org reached");
        assertEquals(Set.of(), entries(2, 100L, 120L), "5, no org reached");
        assertEquals(Set.of("T100", "T110"), entries(3, 100L, 110L, 999L));
        assertEquals(Set.of("A100", "A110", "A111"), entries(1, 111L, 999L));
    }
}
