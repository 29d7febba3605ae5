/*
 * Maintains position and organisation relation records across a history entity, an all-relations
 * history entity and the current entity of each. addNew, update and effect each run inside a
 * required transaction that is marked for rollback and rethrown on any exception. addNew gives the
 * first record a freshly generated id in bo before saving. update copies the first incoming record
 * onto the stored history row of the same event. effect freezes the person's earlier effective
 * rows in both history entities, marks the event's rows effective, fills the all-relations row
 * with copied values and resolved names, then saves current rows whose ids come from bo. discard
 * and unAudit also reach the all-relations history entity.
 */
package kd.hr.hers.business.file.service.depemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.helper.ERFileHelper;
import kd.hr.hers.business.file.service.AbstractERFileService;

public class EmpPosOrgRelService extends AbstractERFileService {

    private static final Log logger = LogFactory.getLog(EmpPosOrgRelService.class);

    /**
     * Fields left untouched when the effective history row is copied onto the all-relations
     * history row: identity, owner, event and audit fields.
     */
    private static final List<String> excludePro = new ArrayList<>(Arrays.asList("id", "bo", "person", "person_id", "depemp", "depemp_id", "ce", "ce_id",
            "bsed", "datastatus", "cedt", "lme", "lme_id", "lmedt", "creator", "creator_id", "modifier", "modifier_id", "employee", "employee_id"));

    /**
     * Same field set, used when incoming data is copied onto the stored history row in update.
     */
    private static final List<String> excludeProhis = new ArrayList<>(Arrays.asList("id", "bo", "person", "person_id", "depemp", "depemp_id", "ce", "ce_id",
            "bsed", "datastatus", "cedt", "lme", "lme_id", "lmedt", "creator", "creator_id", "modifier", "modifier_id", "employee", "employee_id"));
    /**
     * Reference fields whose names setObjectName writes separately into the all-relations row;
     * effect adds them to the exclusions of the plain copy.
     */
    private static final List<String> objToNamePro = new ArrayList<>(Arrays.asList("company", "adminorg", "position", "job", "postype", "variationtype", "endvariationtype",
            "variationreason", "endvariationreason"));

    /**
     * Entity searched for a name when one of those fields holds only a Long id; company and
     * adminorg share one entity, as do the start and end variation type and reason fields.
     */
    private static final Map<String, String> fieldToEntity = new HashMap<>();

    static {
        fieldToEntity.put("company", "hbss_adminorg");
        fieldToEntity.put("adminorg", "hbss_adminorg");
        fieldToEntity.put("position", "hbss_position");
        fieldToEntity.put("job", "hbss_job");
        fieldToEntity.put("postype", "hbss_postype");
        fieldToEntity.put("variationtype", "hbss_variationtype");
        fieldToEntity.put("endvariationtype", "hbss_variationtype");
        fieldToEntity.put("variationreason", "hbss_variationrea");
        fieldToEntity.put("endvariationreason", "hbss_variationrea");
    }

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        // markRollback before rethrowing makes the required transaction roll back rather than
        // commit when the handle is closed.
        try (TXHandle txHandle = TX.required()) {
            try {
                logger.info("**************任职经历写入接口开始");
                addNewByDetail(entityName, dys);
                logger.info("**************任职经历写入接口结束");
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void addNewByDetail(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            super.doTraceData(dys, null, "addnew");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            // The id is generated for the current relation entity, not for entityName, so effect
            // can later give the current row this same id from bo.
            long relId = genCurrentId("hers_empposorgrel");
            // Only the first record gets the generated bo; any further records are saved as
            // passed.
            if (ERFileHelper.existProperty(dys[0], "bo")) {
                dys[0].set("bo", relId);
            }
            Object[] obj1 = serviceHelper.save(dys);
            if (obj1 != null && obj1.length > 0) {
                logger.info("**************任职经历写入接口保存1-任职历史：【" + ((DynamicObject)obj1[0]).get("id") + "】，" + obj1[0]);
            }
        }
    }

    @Override
    public void update(String entityName, DynamicObject[] dys) {
        try (TXHandle txHandle = TX.required()) {
            try {
                updateByDetail(entityName, dys);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void updateByDetail(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
            int size = dys.length;
            // The event comes from the first record, and only that record is applied, to the first
            // stored row of the event.
            long eventId = dys[0].getLong("ce");

            QFilter filter = new QFilter("ce", "=", eventId);
            QFilter[] filters = new QFilter[] {filter};
            // Stored rows are read from the fixed history entity by event id; none found means
            // there is nothing to update.
            DynamicObject[] newDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_empposorgrelhis", filters);
            if (newDys == null || newDys.length < 1) {
                return;
            }
            // The exclusions keep the stored row's id, bo, event, owner and audit values while
            // every other field is overwritten.
            ERFileHelper.copyEntityValue(dys[0], newDys[0], excludeProhis, null);

            // 更新任职历史数据
            if (ERFileHelper.existProperty(newDys[0], "person_id")) {
                // person, employee and depemp are excluded from the copy; each is reset from its
                // own _id property where that property exists.
                newDys[0].set("person", newDys[0].get("person_id"));
            }
            if (ERFileHelper.existProperty(newDys[0], "employee_id")) {
                newDys[0].set("employee", newDys[0].get("employee_id"));
            }
            if (ERFileHelper.existProperty(newDys[0], "depemp_id")) {
                newDys[0].set("depemp", newDys[0].get("depemp_id"));
            }
            hrBaseServiceHelper.update(newDys);
        }
    }

    @Override
    public void effect(DynamicObject[] dys) {
    }

    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        Long personId = null;
        try (TXHandle txHandle = TX.required()) {
            try {
                logger.info("**************任职经历生效接口开始");
                personId = effectByDetail(entityName, eventId, bred, bredt);
                logger.info("**************任职经历生效接口结束");
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return personId;
    }

    private Long effectByDetail(String entityName, long eventId, Date bred, long bredt) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters = new QFilter[] {filter};
        // Rows are read from the fixed history entity by event id; the helper built for entityName
        // serves only as a loader here.
        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_empposorgrelhis", filters);

        if (hisDys != null && hisDys.length >= 1) {
            // A null first element returns null before any row is frozen or written.
            if (null == hisDys[0]) {
                return null;
            }

            // 冻结原来的生效数据
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
            Long personId = null;
            Object obj = hisDys[0].get("person");
            if (obj instanceof DynamicObject) {
                personId = ((DynamicObject)obj).getLong("id");
            } else if (obj instanceof Long) {
                personId = hisDys[0].getLong("person");
            }
            // paraMap selects rows of this person whose datastatus is "1", the value effect later
            // sets on the all-relations row.
            String queryField = ERFileHelper.queryFieldByInvalid();
            Map<String, Object> paraMap = new HashMap<>(16);
            paraMap.put("person", personId);
            paraMap.put("datastatus", "1");

            // 上一条生效数据冻结
            if (personId != null) {
                // The earlier rows are queried from entityName but written through the fixed
                // history entity helper, traced as invalid with this event id.
                DynamicObject[] previousObjHis = ERFileHelper.queryObjByPara(entityName, queryField, paraMap);
                if (previousObjHis != null && previousObjHis.length > 0) {
                    super.doTraceData(previousObjHis, eventId, "invalid");
                    serviceHelper.update(previousObjHis);
                }
            }

            // 本次需要生效的更新为生效数据
            hisDys[0].set("bredt", bredt);
            DynamicObject[] dys = hisDys;
            super.doTraceData(dys, null, "effect");
            serviceHelper.update(dys);

            // 总表数据
            if (personId != null) {
                serviceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");
                // The all-relations history entity is frozen the same way; without a person id
                // both freezes are skipped.
                DynamicObject[] previousObjAllHis = ERFileHelper.queryObjByPara("hers_emporgrelallhis", queryField, paraMap);
                if (previousObjAllHis != null && previousObjAllHis.length > 0) {
                    super.doTraceData(previousObjAllHis, eventId, "invalid");
                    serviceHelper.update(previousObjAllHis);
                }
            }
            // The all-relations history row of the same event is found with the same event filter.
            DynamicObject[] hisAllDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_emporgrelallhis", filters);
            if (hisAllDys.length > 0) {
                // 排除字段加上名称字段，名称单独设置
                List<String> excludeProAll = new ArrayList<>(excludePro);
                excludeProAll.addAll(objToNamePro);
                ERFileHelper.copyEntityValue(dys[0], hisAllDys[0], excludeProAll, null);

                // 设置各种组织名称
                setObjectName(dys[0], hisAllDys[0]);
                // After the copy and the name fill, the row is marked with datastatus "1".
                hisAllDys[0].set("datastatus", "1");
                serviceHelper.update(hisAllDys);
            }
            // 任职数据
            DynamicObject empOrgRelObj = HRHistoryHelper.genCurrentDynamicObject("hers_empposorgrel", dys[0]);
            serviceHelper = new HRBaseServiceHelper("hers_empposorgrel");
            empOrgRelObj.set("id", dys[0].get("bo"));
            // 任职的name字段处理
            setEmpOrgRelPerName(empOrgRelObj);
            Object[] obj1 = serviceHelper.save(new DynamicObject[] {empOrgRelObj});
            if (obj1 != null && obj1.length > 0) {
                logger.info("**************任职经历生效接口保存1-任职：【" + ((DynamicObject)obj1[0]).get("id") + "】，" + obj1[0]);
            }
            // Without an all-relations row, only the current relation row is saved and the person
            // id is returned.
            if (hisAllDys.length <= 0) {
                return personId;
            }
            DynamicObject empOrgRelAllObj = HRHistoryHelper.genCurrentDynamicObject("hers_emporgrelall", hisAllDys[0]);
            serviceHelper = new HRBaseServiceHelper("hers_emporgrelall");
            // As with the relation row, the all-relations current row takes its id from the
            // history row's bo.
            empOrgRelAllObj.set("id", hisAllDys[0].get("bo"));
            Object[] obj2 = serviceHelper.save(new DynamicObject[] {empOrgRelAllObj});
            if (obj2 != null && obj2.length > 0) {
                logger.info("**************任职经历生效接口保存2-任职总：【" + ((DynamicObject)obj2[0]).get("id") + "】，" + obj2[0]);
            }
            return personId;
        }
        return null;
    }

    @Override
    public void discard(String entityName, long eventId) {
        // The base discard runs first; the all-relations history rows of the same event are then
        // loaded with the discard query fields, traced as discard and written back.
        super.discard(entityName, eventId);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");
        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters = new QFilter[] {filter};
        String queryField = ERFileHelper.queryFieldByDiscard();
        DynamicObject[] hisAllDys = hrBaseServiceHelper.query(queryField, filters);
        if (hisAllDys != null && hisAllDys.length >= 1) {
            if (null == hisAllDys[0]) {
                return;
            } else {
                super.doTraceData(hisAllDys, null, "discard");
                hrBaseServiceHelper.update(hisAllDys);
            }
        }
    }

    // 用人员名称设置任职的name字段
    private void setEmpOrgRelPerName(DynamicObject empOrgRelObj) {
        // The name on the loaded person reference is used when present. If it is null or empty and
        // the id is positive, hers_person is queried by id. A missing reference leaves the id at
        // 0, so no query runs and name is set to null when that property exists.
        ILocaleString personName = null;
        // 人员名称为空时，去人员表查询
        DynamicObject personDys = empOrgRelObj.getDynamicObject("person");
        long personId = 0;
        if (personDys != null) {
            personName = personDys.getLocaleString("name");
            personId = personDys.getLong("id");
        }
        if ((personName == null || personName.isEmpty()) && personId > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_person");
            QFilter idFilter = new QFilter("id", "=", personId);
            QFilter[] idFilters = new QFilter[] {idFilter};
            String select = "id,name";
            personDys = serviceHelper.queryOne(select, idFilters);
            personName = personDys.getLocaleString("name");
        }
        if (ERFileHelper.existProperty(empOrgRelObj, "name")) {
            empOrgRelObj.set("name", personName);
        }
    }

    // 将关联对象的名称写入目标对象，只有id时按id查询名称
    private void setObjectName(DynamicObject fromObj, DynamicObject toObj) {
        // A reference that has a name gives that name. A Long id is looked up in the mapped entity
        // and falls back to the id itself when not found: adminorg = 100 writes the name of
        // hbss_adminorg row 100, or 100 if there is none. Any other value, null included, is
        // copied unchanged.
        for (String key : objToNamePro) {
            Object objValue = fromObj.get(key);
            Object valueObjStr = null;
            if (objValue instanceof DynamicObject && ERFileHelper.existProperty((DynamicObject)objValue, "name")) {
                valueObjStr = ((DynamicObject)objValue).getLocaleString("name");
            } else if (objValue instanceof Long) {
                String entityKey = fieldToEntity.get(key);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityKey);
                DynamicObject dy = serviceHelper.queryOne("name", objValue);
                valueObjStr = (dy == null ? objValue : dy.getLocaleString("name"));
            } else {
                valueObjStr = objValue;
            }
            IDataEntityProperty prop = toObj.getDataEntityType().getProperties().get(key);
            prop.setValue(toObj, valueObjStr);
        }
    }

    private long genCurrentId(String entityName) {
        // A new long id is drawn from the ORM for the named entity and is not tied to any saved
        // row yet.
        return ORM.create().genLongId(entityName);
    }

    @Override
    public void unAudit(String entityName, long eventId) {
        // The same event is unaudited in entityName first, then in the all-relations history
        // entity.
        super.unAudit(entityName, eventId);
        super.unAudit("hers_emporgrelallhis", eventId);
    }

    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // The event id is ignored; the call still runs the transactional update.
        update(entityName, dys);
    }
}
