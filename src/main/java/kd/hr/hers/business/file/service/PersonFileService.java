/*
 * Keeps the history rows of person records and their current copies. addNewPersonFile stamps
 * history and system fields and saves new rows. A bsed in the future leaves them not yet effective
 * (datastatus "0"); otherwise they take effect at once with ee and eedt. effectPersonFile later
 * makes a ce's rows effective and writes the first one into the current entity under its bo,
 * updating an existing current row or saving a new one. discardPersonFile and deletePersonFile
 * move a ce's rows to datastatus "-1" or "-2" and clear islastversion. deletePersonFileByBoId
 * finds the effective rows of a bo and calls deletePersonFile once per row's ce.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 人员档案记录服务类
 *
 */
public class PersonFileService {
    private static final PersonFileService personFileService = new PersonFileService();

    public static PersonFileService getInstance() {
        return personFileService;
    }

    /**
     * 新增新的外部人员记录
     * map中的key为entityName，记录实体名称
     * map中的value为dys，记录实体记录数据
     * return bo 与map中的key对应的记录的主键（pk）id值
     */
    public Object[] addNewPersonFile(Map<String, DynamicObject[]> map) {
        // objPk is replaced for each entry, so only the keys of the last entry iterated are
        // returned. A null map returns null, and an empty map also returns null.
        Object[] objPk = null;
        if(map == null) {
           return objPk;
        }

        // All entries share one transaction; an exception in any entry marks it for rollback and
        // is rethrown, so earlier entries are not committed.
        try(TXHandle txHandle = TX.required()) {
            for(Map.Entry<String, DynamicObject[]> m : map.entrySet()){
                try{
                    objPk = addNewFileHis(m.getKey(), m.getValue());
                }catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
        return objPk;
    }

    /**
     * 新增新的外部人员记录
     * return 新增记录的主键（pk）id值
     */
    public Long addNewPersonFile(String entityName, DynamicObject dy) {
        Long objPk = null;
        if(dy == null) {
            return objPk;
        }

        Object[] objPkArr = addNewFileHis(entityName, new DynamicObject[]{dy});

        if(objPkArr != null && objPkArr.length > 0){
            // A single row was saved, so the first key is its id.
            return (Long)objPkArr[0];
        }
        return objPk;
    }

    /**
     * 根据CE(人员操作）进行放弃
     * @param entityName
     * @param oldEventId 要放弃的外部人员操作（人员操作）事件id
     * @param newEventId 产生的放弃事件id
     */
    public void discardPersonFile(String entityName, long oldEventId, long newEventId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("ce", "=", oldEventId);
        QFilter[] filters = new QFilter[]{filter};
        // Only the listed fields are loaded, which covers every field this method changes.
        String selectPro = "id,de,dedt,datastatus,islastversion,businessstatus";
        DynamicObject[] hisDys = hrBaseServiceHelper.query(selectPro, filters);

        if(hisDys == null || hisDys.length < 1 || hisDys[0] == null){
            return;
        }

        Date now = new Date();
        // 将废数据追溯至新的放弃人员操作事件下
        for(DynamicObject dy:hisDys) {
            dy.set("de", newEventId);
            dy.set("dedt", now);
            // Discarded rows get datastatus "-1" and are tied to the discard event through de and
            // dedt.
            dy.set("datastatus", "-1");
            dy.set("islastversion", "0");
        }
        hrBaseServiceHelper.update(hisDys);
    }

    /**
     * 根据BO（人员） 进行删除
     * @param entityName
     * @param boId 要删除的人员bo
     * @param newEventId 产生的删除事件id
     */
    public void deletePersonFileByBoId(String entityName, long boId, long newEventId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("bo", "=", boId);
        QFilter effectBoFilter = new QFilter("datastatus", "=", "1");
        // Rows under newEventId are excluded, so rows written by the delete event itself are never
        // marked deleted.
        QFilter currentCEFilter = new QFilter("ce", "!=", newEventId);

        QFilter[] filters = new QFilter[]{filter, effectBoFilter, currentCEFilter};
        String selectPro = "ce";

        DynamicObject[] effectHisDys = hrBaseServiceHelper.query(selectPro, filters);

        if(effectHisDys == null || effectHisDys.length < 1 || effectHisDys[0] == null){
            return;
        }

        // 若存在有效数据，则按各自的CE置为删除
        // 并记录事件ID
        for(DynamicObject dy : effectHisDys) {
            // A ce shared by several rows leads to repeated deletePersonFile calls, which rewrite
            // the same values.
            long ceId = dy.getLong("ce");
            deletePersonFile(entityName, ceId, newEventId);
        }
    }

    /**
     * 根据CE（人员操作） 进行删除
     * @param entityName
     * @param oldEventId 要废弃的外部人员操作事件id(已经生效过)
     * @param newEventId 废弃/删除事件id
     */
    public void deletePersonFile(String entityName, long oldEventId, long newEventId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("ce", "=", oldEventId);
        QFilter[] filters = new QFilter[]{filter};
        String selectPro = "id,lde,ldedt,datastatus,islastversion,businessstatus";
        DynamicObject[] hisDys = hrBaseServiceHelper.query(selectPro, filters);

        if(hisDys == null || hisDys.length < 1 || hisDys[0] == null){
            return;
        }

        Date now = new Date();
        // 将废数据追溯至新的删除人员操作事件下
        for(DynamicObject dy:hisDys) {
            dy.set("lde", newEventId);
            dy.set("ldedt", now);
            // Deleted rows get datastatus "-2", unlike discarded rows at "-1", and point to the
            // delete event through lde and ldedt.
            dy.set("datastatus", "-2");
            dy.set("islastversion", "0");
        }
        // 将数据的状态更新为已删除-2
        hrBaseServiceHelper.update(hisDys);

    }

    /**
     * 外部人员档案生效
     * @param entityName
     * @param eventId
     */
    public void effectPersonFile(String entityName, long eventId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters = new QFilter[]{filter};
        // Full objects are loaded because the first row is later copied whole into the current
        // entity.
        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(filters);

        if(hisDys == null || hisDys.length < 1 || hisDys[0] == null){
            return;
        }

        Date now = new Date();
        // 将数据追溯至生效人员操作事件下
        for(DynamicObject dy:hisDys) {
            dy.set("ee", eventId);
            dy.set("eedt", now);
            dy.set("datastatus", "1");
        }

        // ee was just set to eventId, so the history update runs whenever eventId is not 0.
        if(hisDys[0].getLong("ee") != 0) {
            hrBaseServiceHelper.update(hisDys);
        }

        Long boId = hisDys[0].getLong("bo");

        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(hisDys[0]);

        String currentEntityName = currentObj.getDataEntityType().getName();

        hrBaseServiceHelper = new HRBaseServiceHelper(currentEntityName);

        Boolean isExist = false;
        DynamicObject[] currentDys = null;

        // When bo is 0, or no current row has that id, currentObj is saved as a new row with id
        // set to bo.
        if(boId != null && boId != 0) {
            currentDys = hrBaseServiceHelper.loadDynamicObjectArray(new Object[]{boId});
            if(currentDys != null && currentDys.length > 0) {
                HRDynamicObjectUtils.copy(currentObj, currentDys[0]);
                // id is set to bo again after the copy, so the updated row keeps its key.
                currentDys[0].set("id", boId);
                isExist = true;
            }
        }

        currentObj.set("id", boId);
        if(isExist){
            hrBaseServiceHelper.update(currentDys);
        }else {
            hrBaseServiceHelper.save(new DynamicObject[]{currentObj});
        }

    }


    /**
     * 将新记录插入到数据库中
     * @param entityName 新增记录实体的名称
     * @param dys 新增记录数据信息
     */
    private Object[] addNewFileHis(String entityName, DynamicObject[] dys) {
        if(dys != null && dys.length > 0) {
            // Only the first row's bsed decides the operation for all rows. A bsed of tomorrow
            // gives "addnew" (datastatus "0"); a null or past bsed gives "effect" (datastatus
            // "1").
            Date bsed = (Date)dys[0].getDate("bsed");
            Date now = new Date();
            String operation = "effect"; // 默认生效
            if(bsed != null && bsed.after(now)){
                // 未来日期包含在内，为新增未生效
                operation = "addnew";
            }
            // A null bsed is set to now inside setHisField, after the operation has already been
            // chosen.
            setHisField(operation, dys);

            // 插入his表系统字段
            setSysField(dys);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

            DynamicObject[] dyHis = (DynamicObject[])(DynamicObject[])serviceHelper.save(dys);

            if(dyHis == null || dyHis.length < 1){
                return null;
            }

            Object[] objPk = new Object[dyHis.length];

            int i = 0;
            for(DynamicObject dy : dyHis) {
                // Keys follow the order of the saved array.
                objPk[i] = dy.getLong("id");
                i++;
            }

            return objPk;
        }
        return null;
    }

    /**
     * 为历史表记录赋值islastversion（是否最新版本）、cedt（人员操作日期）、datastatus（数据状态），
     * 若操作为生效，还需要赋值ee（生效人员操作事件ID）、eedt（生效日期）；
     * bsed为空时赋值为当前时间
     *
     * @param operation    维护字段的操作，"effect"为生效，其余为未生效
     * @param dys          要赋值的数据对象
     */
    private void setHisField(String operation, DynamicObject[] dys) {
        if(dys != null && dys.length > 0) {
            Date now = new Date();

            String dataStatus = null;

            if("effect".equals(operation)) {
                dataStatus = "1";
            }else {
                dataStatus = "0";
            }

            for(DynamicObject obj:dys) {
                // In the effect case each row's ee takes that row's own ce.
                long eventId = obj.getLong("ce");
                obj.set("islastversion", "1");
                obj.set("cedt", now);
                obj.set("datastatus", dataStatus);

                if("effect".equals(operation)) {
                    obj.set("ee", eventId);
                    obj.set("eedt", now);
                }
                if(obj.getDate("bsed")==null) {
                    obj.set("bsed", now);
                }
            }
        }

    }

    /**
     * 将当前操作动态对象的系统字段赋值
     * @param dys 操作对象
     */
    private void setSysField(DynamicObject[] dys) {
        // Each helper reads the clock separately, so createtime and modifytime can differ by a few
        // milliseconds.
        setCreateField(dys);
        setModifyField(dys);
    }

    /**
     * 将当前数据的创建人和创建时间赋值
     * @param dys
     */
    public void setCreateField(DynamicObject[] dys) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();

        Long creatorId = userId;
        Date createTime = sysCurrentTime;

        for(DynamicObject dy:dys) {
            dy.set("creator", creatorId);
            dy.set("createtime", createTime);
        }
    }

    /**
     * 将当前数据的修改人和修改时间赋值
     * @param dys
     */
    public void setModifyField(DynamicObject[] dys) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();

        Long modifierId = userId;
        Date modifyTime = sysCurrentTime;

        for(DynamicObject dy:dys) {
            dy.set("modifier", modifierId);
            dy.set("modifytime", modifyTime);
        }
    }
}
