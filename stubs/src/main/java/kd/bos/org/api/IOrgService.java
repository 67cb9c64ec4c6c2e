/*
 * Stand-in for the platform's kd.bos.org.api.IOrgService, written from its callers: the org tree of a
 * view, found through ServiceFactory.
 */
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

public interface IOrgService {

    /**
     * @return the org's superiors in the view, from the top down to its direct parent
     */
    List<Long> getAllSuperiorOrgs(String viewNumber, long orgId);

    /**
     * @return each org's superiors in the view, from the top down to its direct parent
     */
    Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds);
}
