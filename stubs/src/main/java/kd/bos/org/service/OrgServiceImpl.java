/*
 * Stand-in for the platform's org service, written from its callers: answers IOrgService from
 * t_org_structure through OrgUnitServiceHelper.
 */
package kd.bos.org.service;

import java.util.List;
import java.util.Map;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceImpl implements IOrgService {

    @Override
    public List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
    }

    @Override
    public Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgIds);
    }
}
