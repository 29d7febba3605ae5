/*
 * Turns one person model row into four history rows, for hers_personhis, hers_employeehis,
 * hers_cmpemphis and hers_depemphis, and later rewrites those rows from a changed model. addNew
 * creates each row from an empty object and fills the shared history fields with setHisField. It
 * then fills the entity-specific fields with one of setPerson, setEmployee, setCmpEmp or
 * setDepEmp, and saves the row through doAddNew. update finds existing rows whose ce field matches
 * the model's event id and reapplies only the entity-specific setter before doUpdate. All four
 * steps read their ids from the same model row, so no step uses another step's output.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;

/**
 * Only addNew and the two update overloads change data here: validate returns null, effect(String,
 * long, Date, long) returns null, and save, effect(DynamicObject[]), discard and unAudit have
 * empty bodies.
 */
public class PersonModelService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    /**
     * 单据模型表单单据保存。
     *
     * @param entityName
     * @param dys
     */
    @Override
    public void save(String entityName, DynamicObject[] dys) {

    }

    /**
     * 新增历史数据
     *
     * @param entityName
     * @param dys
     */
    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        if (dys == null || dys.length <= 0) {
            return;
        }
        // Only the first element is read; any further elements in dys are ignored.
        DynamicObject personModelDy = dys[0];

        // The four inserts run in this order, each through its own doAddNew call. Each new row
        // gets the same model event id in ce, which is the key that update later uses to find all
        // four rows.
        addNewPerson(personModelDy);
        addNewEmployee(personModelDy);
        addNewCmpEmp(personModelDy);
        addNewDepEmp(personModelDy);
    }

    private void addNewPerson(DynamicObject personModelDy) {
        // The empty object is filled field by field, so any field that neither setHisField nor
        // setPerson writes stays as getEmptyDynamicObject returned it.
        DynamicObject personHisDy = HRBaseDaoFactory.getInstance("hers_personhis").getEmptyDynamicObject();
        // setHisField and the entity setter write disjoint field names, so their order does not
        // change the result; both are needed for a complete row.
        setHisField(personModelDy, personHisDy);
        setPerson(personModelDy, personHisDy);

        // The base-class setCreateField and setModifyField are applied to the one-element array
        // before doAddNew persists it, in the same way for all four entities.
        this.setCreateField(new DynamicObject[]{personHisDy});
        this.setModifyField(new DynamicObject[]{personHisDy});

        doAddNew("hers_personhis", new DynamicObject[]{personHisDy});
    }

    private void addNewEmployee(DynamicObject personModelDy) {
        // Same build-and-save sequence as addNewPerson, against hers_employeehis with setEmployee.
        DynamicObject employeeHisDy = HRBaseDaoFactory.getInstance("hers_employeehis").getEmptyDynamicObject();
        setHisField(personModelDy, employeeHisDy);
        setEmployee(personModelDy, employeeHisDy);

        this.setCreateField(new DynamicObject[]{employeeHisDy});
        this.setModifyField(new DynamicObject[]{employeeHisDy});

        doAddNew("hers_employeehis", new DynamicObject[]{employeeHisDy});
    }

    private void addNewCmpEmp(DynamicObject personModelDy) {
        // Same build-and-save sequence, against hers_cmpemphis with setCmpEmp.
        DynamicObject cmpempHisDy = HRBaseDaoFactory.getInstance("hers_cmpemphis").getEmptyDynamicObject();
        setHisField(personModelDy, cmpempHisDy);
        setCmpEmp(personModelDy, cmpempHisDy);

        this.setCreateField(new DynamicObject[]{cmpempHisDy});
        this.setModifyField(new DynamicObject[]{cmpempHisDy});

        doAddNew("hers_cmpemphis", new DynamicObject[]{cmpempHisDy});
    }

    private void addNewDepEmp(DynamicObject personModelDy) {
        // Same build-and-save sequence, against hers_depemphis with setDepEmp.
        DynamicObject depempHisDy = HRBaseDaoFactory.getInstance("hers_depemphis").getEmptyDynamicObject();
        setHisField(personModelDy, depempHisDy);
        setDepEmp(personModelDy, depempHisDy);

        this.setCreateField(new DynamicObject[]{depempHisDy});
        this.setModifyField(new DynamicObject[]{depempHisDy});
        doAddNew("hers_depemphis", new DynamicObject[]{depempHisDy});
    }

    /**
     * 更新历史数据
     *
     * @param entityName
     * @param dys
     */
    @Override
    public void update(String entityName, DynamicObject[] dys) {
        if (dys == null || dys.length <= 0) {
            return;
        }
        // As in addNew, only the first element is used; its event field drives all four lookups.
        DynamicObject personModelDy = dys[0];

        // Each update is independent: an entity with no row for the event is skipped, and the
        // other updates still run.
        updatePerson(personModelDy);
        updateEmployee(personModelDy);
        updateCmpEmp(personModelDy);
        updateDepEmp(personModelDy);
    }

    private void updatePerson(DynamicObject personModelDy) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_personhis");

        // The event id comes from the model row, not from a parameter; the three-argument update
        // overload relies on this.
        long eventId = personModelDy.getLong("event");
        // 查询
        QFilter filter = new QFilter("ce", "=", eventId);
        // Loads every hers_personhis row whose ce equals the event id, which is the value
        // setHisField wrote on insert.
        DynamicObject[] personHisDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_personhis", new QFilter[]{filter});

        if (personHisDys == null || personHisDys.length < 1) {
            return;
        }

        // Only personHisDys[0] gets the new values; any other rows with the same ce go to doUpdate
        // as loaded. setHisField is not reapplied, so bsed, cedt and the event fields keep their
        // insert-time values.
        setPerson(personModelDy, personHisDys[0]);
        doUpdate("hers_personhis", personHisDys);
    }

    private void updateEmployee(DynamicObject personModelDy) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_employeehis");

        long eventId = personModelDy.getLong("event");
        // 查询
        QFilter filter = new QFilter("ce", "=", eventId);
        // Same lookup and first-row rewrite as updatePerson, against hers_employeehis.
        DynamicObject[] employeeHisDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_employeehis", new QFilter[]{filter});

        if (employeeHisDys == null || employeeHisDys.length < 1) {
            return;
        }

        setEmployee(personModelDy, employeeHisDys[0]);
        doUpdate("hers_employeehis", employeeHisDys);
    }

    private void updateCmpEmp(DynamicObject personModelDy) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_cmpemphis");

        long eventId = personModelDy.getLong("event");
        // 查询
        QFilter filter = new QFilter("ce", "=", eventId);
        // Same lookup and first-row rewrite, against hers_cmpemphis.
        DynamicObject[] cmpempHisDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_cmpemphis", new QFilter[]{filter});

        if (cmpempHisDys == null || cmpempHisDys.length < 1) {
            return;
        }

        setCmpEmp(personModelDy, cmpempHisDys[0]);
        doUpdate("hers_cmpemphis", cmpempHisDys);
    }

    private void updateDepEmp(DynamicObject personModelDy) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_depemphis");

        long eventId = personModelDy.getLong("event");
        // 查询
        QFilter filter = new QFilter("ce", "=", eventId);
        // Same lookup and first-row rewrite, against hers_depemphis.
        DynamicObject[] depempHisDys = hrBaseServiceHelper.loadDynamicObjectArray("hers_depemphis", new QFilter[]{filter});

        if (depempHisDys == null || depempHisDys.length < 1) {
            return;
        }

        setDepEmp(personModelDy, depempHisDys[0]);
        doUpdate("hers_depemphis", depempHisDys);
    }


    /**
     * 设置历史表公共字段。
     *
     * @param personModelDy
     * @param hisDy
     */
    private void setHisField(DynamicObject personModelDy, DynamicObject hisDy) {
        // 业务生效日期
        Date bsed = personModelDy.getDate("bsed");

        // ce and lme both hold the event id, and lmedt copies cedt, so a freshly inserted row has
        // equal values in each pair; datastatus is always the string "0".
        long eventId = personModelDy.getLong("event");
        long ceId = eventId;
        long lmeId = eventId;

        Date cedt = personModelDy.getDate("cedt");
        Date lmedt = cedt;

        String dataStatus = "0";

        hisDy.set("bsed", bsed);
        hisDy.set("ce", ceId);
        hisDy.set("cedt", cedt);
        hisDy.set("lme", lmeId);
        hisDy.set("lmedt", lmedt);
        hisDy.set("datastatus", dataStatus);
    }

    /**
     * 设置人员对象（个人）
     *
     * @param personModelDy
     * @param personHisDy
     */
    private void setPerson(DynamicObject personModelDy, DynamicObject personHisDy) {
        long personId = personModelDy.getLong("person");
        String empNumber = personModelDy.getString("empnumber");
        ILocaleString personName = personModelDy.getLocaleString("personname");
        String headsculpture = personModelDy.getString("headsculpture");

        // A zero person id leaves bo as it was: an existing bo is kept on update. number, name and
        // headsculpture are written whatever their value.
        if (personId != 0L) {
            personHisDy.set("bo", personId);
        }
        personHisDy.set("number", empNumber);
        personHisDy.set("name", personName);
        personHisDy.set("headsculpture", headsculpture);
    }

    /**
     * 设置雇员对象
     *
     * @param personModelDy
     * @param employeeHisDy
     */
    private void setEmployee(DynamicObject personModelDy, DynamicObject employeeHisDy) {
        long enterpriseId = personModelDy.getLong("enterprise");
        long employeeId = personModelDy.getLong("employee");
        long personId = personModelDy.getLong("person");
        long laborRelationTypeId = personModelDy.getLong("laborreltype");
        Date laborStartDate = personModelDy.getDate("laborstartdate");
        String empNumber = personModelDy.getString("empnumber");

        // person and bo are skipped when their id is zero, for the same reason as in setPerson;
        // enterprise and laborreltype are written even when zero.
        if (personId != 0L) {
            employeeHisDy.set("person", personId);
        }
        if (employeeId != 0L) {
            employeeHisDy.set("bo", employeeId);
        }
        employeeHisDy.set("enterprise", enterpriseId);
        employeeHisDy.set("laborreltype", laborRelationTypeId);
        // startdate comes from laborstartdate. enddate and sysenddate are then set to
        // HRBaseUtils.getMaxEndDate() on every call, including updates, so any end date already
        // stored on the row is overwritten.
        employeeHisDy.set("startdate", laborStartDate);

        // 失效日期和系统失效日期默认为系统最大日期。
        employeeHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        employeeHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        employeeHisDy.set("empnumber", empNumber);
    }

    /**
     * 设置任职经历对象
     *
     * @param personModelDy
     * @param cmpempHisDy
     */
    private void setCmpEmp(DynamicObject personModelDy, DynamicObject cmpempHisDy) {
        long companyId = personModelDy.getLong("company");
        long employeeId = personModelDy.getLong("employee");
        long cmpempId = personModelDy.getLong("cmpemp");
        long personId = personModelDy.getLong("person");
        Date cmpStartDate = personModelDy.getDate("cmpstartdate");

        // person, employee and bo are set only when their id is non-zero, while company and
        // startdate are always written. As in setEmployee, both end dates are reset to the maximum
        // date on every call.
        if (personId != 0L) {
            cmpempHisDy.set("person", personId);
        }
        if (employeeId != 0L) {
            cmpempHisDy.set("employee", employeeId);
        }
        if (cmpempId != 0L) {
            cmpempHisDy.set("bo", cmpempId);
        }
        cmpempHisDy.set("company", companyId);
        cmpempHisDy.set("startdate", cmpStartDate);
        // 失效日期和系统失效日期默认为系统最大日期。
        cmpempHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        cmpempHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
    }

    /**
     * 设置任职记录对象
     *
     * @param personModelDy
     * @param depempHisDy
     */
    private void setDepEmp(DynamicObject personModelDy, DynamicObject depempHisDy) {
        long depempId = personModelDy.getLong("depemp");
        long employeeId = personModelDy.getLong("employee");
        long cmpempId = personModelDy.getLong("cmpemp");
        long personId = personModelDy.getLong("person");
        long adminorgId = personModelDy.getLong("adminorg");
        long positionId = personModelDy.getLong("position");
        boolean isPrimary = personModelDy.getBoolean("isprimary");
        long posTypeId = personModelDy.getLong("postype");
        Date posStartDate = personModelDy.getDate("posstartdate");
        Date posEndDate = personModelDy.getDate("posenddate");

        // The four reference ids are written only when non-zero. adminorg, position, isprimary,
        // postype and startdate are written as read, so a zero adminorg or position does replace
        // the stored value.
        if (personId != 0L) {
            depempHisDy.set("person", personId);
        }
        if (employeeId != 0L) {
            depempHisDy.set("employee", employeeId);
        }
        if (cmpempId != 0L) {
            depempHisDy.set("cmpemp", cmpempId);
        }
        if (depempId != 0L) {
            depempHisDy.set("bo", depempId);
        }
        depempHisDy.set("adminorg", adminorgId);
        depempHisDy.set("position", positionId);
        depempHisDy.set("isprimary", isPrimary);
        depempHisDy.set("postype", posTypeId);
        depempHisDy.set("startdate", posStartDate);
        // 失效日期和系统失效日期默认为系统最大日期。
        depempHisDy.set("enddate", posEndDate == null ? HRBaseUtils.getMaxEndDate() : posEndDate);
        // enddate keeps posenddate when the model has one and falls back to getMaxEndDate() when
        // it is null, but sysenddate is always the maximum date.
        depempHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
    }

    /**
     * 生效操作。
     *
     * @param dys
     */
    @Override
    public void effect(DynamicObject[] dys) {

    }

    /**
     * 生效
     *
     * @param entityName
     * @param eventId
     * @param bred
     * @param bredt
     * @return
     */
    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        return null;
    }

    @Override
    public void discard(String entityName, long eventId) {

    }

    @Override
    public void unAudit(String entityName, long eventId) {

    }

    /**
     * 异动调用时更新
     *
     * @param entityName
     * @param dys
     * @param eventId
     */
    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // The eventId argument is not used; the two-argument update reads the event id from
        // dys[0]'s event field instead.
        update(entityName, dys);
    }
}
