/*
 * Implements the integrity interface by delegating every call to one helper from the factory,
 * passing the mode string now for the current effective value and future for the latest value.
 * Single-person methods wrap the id in a singleton list, call the batch helper method and pick
 * that person's entry from the result map. Every calculation call passes the plan id
 * ERFileIntegrityConstants.COMPLANID, so results are computed against that plan only.
 */
package kd.hr.hers.business.file.service.integrity.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.file.helper.ERFileIntegrityHelper;
import kd.hr.hers.business.file.service.integrity.IERFileIntegrity;
import kd.hr.hers.common.file.constants.ERFileIntegrityConstants;

/**
 * @Description 档案完整度
 */
public class ERFileIntegrityImpl implements IERFileIntegrity {
    /**
     * Helper is fetched once per instance and shared by all methods.
     */
    private ERFileIntegrityHelper erFileIntegrityHelper=ERFileIntegrityFactory.getERFileIntegrityHelper();
    @Override
    public String getTotalComResultByCurrent(Long personId) {
        Map<Long, Object> totalComResult = erFileIntegrityHelper.getTotalComResult("now", Collections.singletonList(personId));
        // Gives null when the helper's map has no entry for the person; the cast requires the
        // stored total to be a String.
        return (String) totalComResult.get(personId);
    }
    @Override
    public Map<Long, Object> getTotalComResultByCurrent(List<Long> personIdList) {
        return erFileIntegrityHelper.getTotalComResult("now", personIdList);
    }

    @Override
    public String getTotalComResultByFuture(Long personId) {
        Map<Long, Object> totalComResult = erFileIntegrityHelper.getTotalComResult("future", Collections.singletonList(personId));
        return (String) totalComResult.get(personId);
    }

    @Override
    public Map<Long, Object> getTotalComResultByFuture(List<Long> personIdList) {
        return erFileIntegrityHelper.getTotalComResult("future", personIdList);
    }

    @Override
    public Map<String, Object> getDiffEntityComResultByCurrent(Long personId) {
        Map<Long, Map<String, Object>> diffEntityComResult = erFileIntegrityHelper.getDiffEntityComResult("now", Collections.singletonList(personId));
        // The per-entity map for this person, or null if the helper returned no entry for that id.
        return diffEntityComResult.get(personId);
    }

    @Override
    public Map<String, Object> getDiffEntityComResultByFuture(Long personId) {
        Map<Long, Map<String, Object>> diffEntityComResult = erFileIntegrityHelper.getDiffEntityComResult("future", Collections.singletonList(personId));
        return diffEntityComResult.get(personId);
    }

    @Override
    public Map<Long, Map<String, Object>> getDiffEntityComResultByCurrent(List<Long> personIdList) {
        return erFileIntegrityHelper.getDiffEntityComResult("now", personIdList);
    }

    @Override
    public Map<Long, Map<String, Object>> getDiffEntityComResultByFuture(List<Long> personIdList) {
        return erFileIntegrityHelper.getDiffEntityComResult("future", personIdList);
    }

    @Override
    public void calculateDiffEntityComResultByCurrent(Long personId) {
        erFileIntegrityHelper.calculateComResult("now",Collections.singletonList(personId),
                ERFileIntegrityConstants.COMPLANID);
    }

    @Override
    public void calculateDiffEntityComResultByFuture(Long personId) {
        erFileIntegrityHelper.calculateComResult("future",Collections.singletonList(personId),
                ERFileIntegrityConstants.COMPLANID);
    }

    @Override
    public void calculatePersonComResult(Long personId) {
        // Runs the current-value calculation first and then the latest-value calculation, as two
        // separate helper calls for the same person.
        erFileIntegrityHelper.calculateComResult("now",Collections.singletonList(personId),
                ERFileIntegrityConstants.COMPLANID);
        erFileIntegrityHelper.calculateComResult("future",Collections.singletonList(personId),
                ERFileIntegrityConstants.COMPLANID);
    }

    @Override
    public void calculateDiffEntityComResultByCurrent(List<Long> personIdList) {
        // Batch form: the whole list goes to the helper in one call.
        erFileIntegrityHelper.calculateComResult("now",personIdList,ERFileIntegrityConstants.COMPLANID);
    }

    @Override
    public void calculateDiffEntityComResultByFuture(List<Long> personIdList) {
        erFileIntegrityHelper.calculateComResult("future",personIdList,ERFileIntegrityConstants.COMPLANID);
    }
}
