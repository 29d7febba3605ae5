/*
 * Declares lookups that return one person's base, tag, and work, contact and education data as
 * field maps for a given locale id.
 */
package kd.hr.hers.business.file.dataservice.person.dao;

import java.util.Map;

public interface IQueryPersonData {

    Map<String, Object> queryPersonBaseInfo(Long personId, String flocaleId);

    Map<String, Object> queryPersonTagInfo(Long personId, String flocaleId);

    Map<String, Object> queryWorkContactEduInfo(Long personId, String localId);
}
