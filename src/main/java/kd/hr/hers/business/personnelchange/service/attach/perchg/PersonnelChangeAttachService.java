/*
 * Manages time-sequenced personnel-change history records through the history service inherited
 * from TimeSeqAttachService, adding validation and date handling on top of the base hooks. New
 * history rows get their system end date aligned to the maximum date before insert. For a change
 * event, the new-version rows (isnewbo set) receive copied values and a new effective date, while
 * the old-version rows are closed with end dates taken from the change and last-work dates. The
 * batch updates load the event's rows once, group them by event id, mutate them in memory and
 * write them back in one update call.
 */
package kd.hr.hers.business.personnelchange.service.attach.perchg;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.helper.ERFileHelper;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

public class PersonnelChangeAttachService extends TimeSeqAttachService {
    /**
     * Keys into the per-event map that the three-argument batchUpdateHis reads to end the
     * old-version rows.
     */
    public static final String PERSONNEL_CHANGE_DATE = "personnelChangeDate";
    public static final String LAST_WORK_DATE = "lastWorkDate";

    /**
     * Each helper is bound to one history entity by name and is protected so subclasses can query
     * those entities.
     */
    protected HRBaseServiceHelper employeeHisServiceHelper = new HRBaseServiceHelper("hers_employeehis");
    protected HRBaseServiceHelper cmpEmpHisServiceHelper = new HRBaseServiceHelper("hers_cmpemphis");
    protected HRBaseServiceHelper depEmpHisServiceHelper = new HRBaseServiceHelper("hers_depemphis");
    protected HRBaseServiceHelper empEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empentrelhis");
    protected HRBaseServiceHelper empNonEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
    protected HRBaseServiceHelper empPosOrgRelHisServiceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
    protected HRBaseServiceHelper empOrgRelAllHisServiceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");
    protected HRBaseServiceHelper empJobRelHisServiceHelper = new HRBaseServiceHelper("hers_empjobrelhis");

    public PersonnelChangeAttachService(String hisEntityName, String entityName) {
        super(hisEntityName, entityName);
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // Adds to the base class's error list rather than replacing it, so both sets of messages
        // reach the caller.
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        if (hisDy.getDate("startdate") == null) {
            errorInfoList.add(ResManager.loadKDString("开始日期不能为空！", "PersonnelChangeAttachService_0", "hr-hers-business"));
        }
        if (hisDy.getDate("enddate") == null) {
            errorInfoList.add(ResManager.loadKDString("截止日期不能为空！", "PersonnelChangeAttachService_1", "hr-hers-business"));
        }
        // A missing sysenddate is only an error when enddate is set and below the maximum date,
        // because setBizField fills it in for open-ended rows.
        if (hisDy.getDate("sysenddate") == null && hisDy.getDate("enddate") != null
                && hisDy.getDate("enddate").getTime() != HRBaseUtils.getMaxEndDate().getTime()) {
            errorInfoList.add(ResManager.loadKDString("系统结束日期不能为空！", "PersonnelChangeAttachService_2", "hr-hers-business"));
        }
        // Requires sysenddate to be strictly after enddate: equal values are rejected, and an
        // enddate at the maximum date passes with any sysenddate.
        if (hisDy.getDate("sysenddate") != null && hisDy.getDate("enddate") != null
                && !hisDy.getDate("enddate").equals(HRBaseUtils.getMaxEndDate())
                && !hisDy.getDate("sysenddate").after(hisDy.getDate("enddate"))) {
            errorInfoList.add(ResManager.loadKDString("系统结束日期需要在截止日期之后！", "PersonnelChangeAttachService_3", "hr-hers-business"));
        }
        if (HRStringUtils.isEmpty(hisDy.getString("businessstatus"))) {
            errorInfoList.add(ResManager.loadKDString("业务状态不能为空！", "PersonnelChangeAttachService_4", "hr-hers-business"));
        }
        return errorInfoList;
    }

    @Override
    protected void beforeAddNewBoDataHis(DynamicObject hisDy) {
        super.beforeAddNewBoDataHis(hisDy);
        setBizField(hisDy);
    }

    @Override
    protected void beforeAddNewDataHis(DynamicObject hisDy) {
        super.beforeAddNewDataHis(hisDy);
        setBizField(hisDy);
    }

    /**
     * Expects enddate to be non-null, since it is compared directly; both the BO and plain insert
     * hooks call this after their base handling.
     */
    private void setBizField(DynamicObject hisDy) {
        Date endDate = hisDy.getDate("enddate");
        //截止日期为最大日期时，系统结束日期同样取最大日期
        if (endDate.equals(HRBaseUtils.getMaxEndDate())) {
            hisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        }
    }

    @Override
    protected void beforeEffectBoDataHis(DynamicObject hisDy) {
        super.beforeEffectBoDataHis(hisDy);
    }

    @Override
    protected void beforeLoseEffectDataHis(DynamicObject hisDy) {
        super.beforeLoseEffectDataHis(hisDy);
    }

    @Override
    protected void beforeEffectDataHis(DynamicObject hisDy) {
        super.beforeEffectDataHis(hisDy);
    }

    @Override
    protected void beforeSaveAndEffectBoDataHis(DynamicObject hisDy) {
        super.beforeSaveAndEffectBoDataHis(hisDy);
    }

    @Override
    protected void beforeSaveAndEffectDataHis(DynamicObject hisDy) {
        super.beforeSaveAndEffectDataHis(hisDy);
    }

    public void modifyBoDataHisStartDate(long eventId, Date effectDate) {
        // Selects the event's current new-version row: ce is the event id, isnewbo "1" and
        // datastatus "0", which are the values updateNewBoValue writes.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(dataStatusFilter);
        // Only the listed fields are loaded, so updateOne writes back just the effective dates and
        // modify stamps; if no row matches, nothing is changed.
        DynamicObject newHisDy = hisServiceHelper.queryOne("bsed,startdate,modifier,modifytime"
                , newHisDyFilter);
        if (newHisDy == null) {
            return;
        }
        newHisDy.set("bsed", effectDate);
        newHisDy.set("startdate", effectDate);
        HRBaseUtils.setModifyField(newHisDy);
        hisServiceHelper.updateOne(newHisDy);
    }

    /**
     * Same lookup as modifyBoDataHisStartDate, but for every old-version record (isnewbo 0) of the
     * event, since one change may end several rows (e.g. a primary and a part-time post).
     */
    public void modifyDataHisEndDate(long eventId, Date lastWorkDate, Date personnelChangeDate) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(dataStatusFilter);
        DynamicObject[] newHisDys = hisServiceHelper.query("bsed,enddate,sysenddate,modifier,modifytime,lastworkdate,lme,lmedt"
                , new QFilter[]{newHisDyFilter});
        // Each row gets the same end dates and is stamped with this event, then all rows are saved
        // in one update call.
        for (DynamicObject newHisDy : newHisDys) {
            setEndDate(newHisDy, lastWorkDate, personnelChangeDate);
            setModifyField(newHisDy, eventId);
        }
        hisServiceHelper.update(newHisDys);
    }

    /**
     * Besides the standard modifier fields, records the event id as the last modifying event and
     * the current time as its timestamp.
     */
    public void setModifyField(DynamicObject hisDy, long eventId) {
        HRBaseUtils.setModifyField(hisDy);
        hisDy.set("lme", eventId);
        hisDy.set("lmedt", new Date());
    }

    public void setEndDate(DynamicObject hisDy, Date lastWorkDate, Date personnelChangeDate) {
        // The displayed end date is derived from the change date by PersonnelChangeServiceHelper,
        // while sysenddate and bsed keep the raw change date.
        hisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
        hisDy.set("sysenddate", personnelChangeDate);
        hisDy.set("bsed", personnelChangeDate);
        hisDy.set("lastworkdate", lastWorkDate);
    }

    @Override
    public void batchUpdateHis(DynamicObjectCollection hisesDyWithNewValue
            , List<Long> eventIds, Map<Long, Map<String, Object>> otherParam) {

        // Runs the base hook on the incoming rows before the stored rows for the events are loaded
        // and grouped by their ce value.
        beforeUpdateBoDataHis(hisesDyWithNewValue);
        DynamicObject[] hisesDyToUpdate = batchGetHisToEffect(eventIds);
        Map<Long, DynamicObjectCollection> ceHisMap = new HashMap<>(hisesDyToUpdate.length);
        for (DynamicObject his : hisesDyToUpdate) {
            putHisToCe(ceHisMap, his);
        }
        for (Long eventId : eventIds) {
            // New-version rows of the event take values from the incoming rows with the same ce;
            // old-version rows are then ended.
            DynamicObjectCollection hisesNewBo = getHises(ceHisMap, eventId, true);
            updateNewBoValue(hisesNewBo, hisesDyWithNewValue);
            DynamicObjectCollection hisesOldBo = getHises(ceHisMap, eventId, false);
            // otherParam needs an entry for every event that has old-version rows, holding both
            // date keys; a missing entry makes params null when those rows are ended.
            Map<String, Object> params = otherParam.get(eventId);
            hisesOldBo.forEach(hisOldBo -> {
                setEndDate(hisOldBo, (Date) params.get(LAST_WORK_DATE), (Date) params.get(PERSONNEL_CHANGE_DATE));
                setModifyField(hisOldBo);
            });
        }
        // These incoming rows are stamped after their values were already copied into the stored
        // rows.
        hisesDyWithNewValue.forEach(hisDy -> {
            setHisField(hisDy);
            setModifyField(hisDy);
        });

        //update data to db.
        hisServiceHelper.update(hisesDyToUpdate);
    }

    /**
     * Pairs every stored new-version row with every incoming row, so the work grows with the
     * product of both sizes; each match also forces isnewbo true and datastatus "0".
     */
    private void updateNewBoValue(DynamicObjectCollection hisesNewBo, DynamicObjectCollection hisesDyWithNewValue) {
        for (DynamicObject hisNewBo : hisesNewBo) {
            for (DynamicObject hisDyWithNewValue : hisesDyWithNewValue) {
                if (hisNewBo.getLong("ce") == hisDyWithNewValue.getLong("ce")) {
                    ERFileHelper.copyERFileValue(hisDyWithNewValue, hisNewBo);
                    hisNewBo.set("isnewbo", true);
                    hisNewBo.set("datastatus", "0");
                }
            }
        }
    }

    /**
     * Same load, group and copy flow as the three-argument version, but old-version rows are left
     * untouched and bsed is also copied.
     */
    public void batchUpdateHis(DynamicObjectCollection hisesDyWithNewValue, List<Long> eventIds) {
        beforeUpdateBoDataHis(hisesDyWithNewValue);
        DynamicObject[] hisesDyToUpdate = batchGetHisToEffect(eventIds);
        Map<Long, DynamicObjectCollection> ceHisMap = new HashMap<>(hisesDyToUpdate.length);
        for (DynamicObject his : hisesDyToUpdate) {
            putHisToCe(ceHisMap, his);
        }
        for (Long eventId : eventIds) {
            DynamicObjectCollection hisesNewBo = getHises(ceHisMap, eventId, true);
            updateNewBoValueForPar(hisesNewBo, hisesDyWithNewValue);
        }
        hisesDyWithNewValue.forEach(hisDy -> {
            setHisField(hisDy);
            setModifyField(hisDy);
        });
        hisServiceHelper.update(hisesDyToUpdate);
    }

    /**
     * 为部分字段使用，同时带入bsed
     */
    private void updateNewBoValueForPar(DynamicObjectCollection hisesNewBo, DynamicObjectCollection hisesDyWithNewValue) {
        for (DynamicObject hisNewBo : hisesNewBo) {
            for (DynamicObject hisDyWithNewValue : hisesDyWithNewValue) {
                if (hisNewBo.getLong("ce") == hisDyWithNewValue.getLong("ce")) {
                    ERFileHelper.copyERFileValue(hisDyWithNewValue, hisNewBo);
                    hisNewBo.set("isnewbo", true);
                    hisNewBo.set("datastatus", "0");
                    hisNewBo.set("bsed",hisDyWithNewValue.getDate("bsed"));
                }
            }
        }
    }

}
