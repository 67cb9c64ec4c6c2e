/*
 * Stand-in for the platform's kd.bos.service.IAssistantDataService, written from its callers: the
 * assistant data service that the platform finds through ServiceFactory.
 */
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IAssistantDataService {

    /**
     * @return the filter on bos_assistantdataentry that selects what the org may see of the category
     */
    QFilter getAssistantDataFilter(Long typeId, Long orgId);

    QFilter getAssistantDataFilter(Long typeId, List<Long> orgIds);

    String getAssistantDataCtrlstrategy(Long typeId);

    String getAssistantDataCtrlView(Long typeId);
}
