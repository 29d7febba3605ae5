/*
 * Sends a person's work-role changes to the hbss IHBSSService through
 * HRMServiceHelper.invokeHRMPService, and reads the records needed to build those calls. The add
 * methods first build a person model map with person, employee, cmpemp and depemp ids from the
 * hers_depemp row whose businessstatus is "1", then pass the role ids, that map and a date. The
 * disable methods pass the person id and a model name string instead of a map.
 * syncRoleFromTransfer uses these for a transfer bill, disabling the roles in one entry list and
 * adding those in the other. The remaining methods query onboarding and transfer records by
 * employee number or event id.
 */
package kd.hr.hers.business.file.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * desc: 组织人员-工作角色变动同步
 *
 */
public class SyncWorkRolesService {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(SyncWorkRolesService.class);

    /**
     * 单据名称
     */
    public static final String PAGE_HEO_ONBRDBILLEVENT = "heo_onbrdbillevent";
    /**
     * Entity names read by the query helpers below; PAGE_HERS_DEPMP is the source of every person
     * model map.
     */
    public static final String PAGE_HEO_STDONBRDEVENT = "heo_stdonbrdevent";
    public static final String PAGE_HEO_ONBRDBILL = "heo_stdonbrdbill";
    public static final String PAGE_HERS_DEPMP = "hers_depemp";

    /**
     * Field names on the onboarding entities; getRoleIdFromOnbrdBill joins PROP_ROLEENTRY and
     * PROP_WORKROLE as workroleentry.workrole in its field list.
     */
    public static final String PROP_SOURCEBILL = "sourcebill";
    public static final String PROP_ROLEENTRY = "workroleentry";
    public static final String PROP_WORKROLE = "workrole";


    public static void syncWorkRole(Long personId, Long roleId, Date date, boolean isConPos) {
        // The model lookup runs before the zero checks, so a zero person or role id still costs
        // one hers_depemp query and then returns without calling the service.
        Map<String, Object> personModel = getPersonModeId(personId);

        if (personId.equals(0L) || roleId.equals(0L)) return;
        if (isConPos) { // 自动创建的兼职工作角色数据，增加数据来源
            // The map then carries source = "erfile" next to its id keys, which is why it is typed
            // Map<String, Object>.
            personModel.put("source", "erfile");
        }
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "addNewPersonRoleRelations", new Object[]{roleId, personModel, date});
    }
    /**
     * 根据传入的人员模型查询后同步工作角色
     */
    public static void syncWorkRoleByPersonModel(Long personId, String model, Long roleId, Date date) {
        // personId is interpreted according to model, as getPersonModeIdByModel describes; if no
        // matching row has businessstatus "1", an empty map is sent.
        Map<String, Long> personModel = getPersonModeIdByModel(personId,model);
        if (personId.equals(0L) || roleId.equals(0L)) return;
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "addNewPersonRoleRelations", new Object[]{roleId, personModel, date});
    }

    /**
     * 人员获取工作角色(多条)
     *
     * @param personId
     * @param roleIds
     * @param date
     */
    public static void syncWorkRoles(Long personId, List<Long> roleIds, Date date, boolean isConPos) {
        Map<String, Object> personModel = getPersonModeId(personId);

        // Returns without a service call when personId is 0 or roleIds is null or empty; otherwise
        // the whole list goes in one addNewPersonRolesRelations call.
        if (personId.equals(0L) || roleIds == null || roleIds.size() == 0) return;

        if (isConPos) { // 自动创建的兼职工作角色数据，增加数据来源
            personModel.put("source", "erfile");
        }
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "addNewPersonRolesRelations", new Object[]{roleIds, personModel, date});
    }

    /**
     * 人员禁用工作角色(单条)
     * 切记！！参数顺序问题
     *
     * @param personId
     * @param personModel
     * @param disableDate
     */
    public static void syncDisableWorkRole(Long personId, Long roleId, String personModel, Date disableDate) {
        // disableDate 参数为实际禁用时间
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "deletePersonRoleRelations", new Object[]{roleId, personId, personModel, disableDate});
    }

    /**
     * 人员禁用工作角色(多条)
     *
     * @param personId
     * @param disableDate
     */
    public static void syncDisableWorkRoles(Long personId, List<Long> roleIds, String personModel, Date disableDate) {
        // disableDate 参数为实际禁用时间
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "deletePersonRolesRelations", new Object[]{roleIds, personId, personModel, disableDate});

    }


    /**
     * 调动单审核 同步工作角色
     *
     * @param transfer
     */
    public static void syncRoleFromTransfer(DynamicObject transfer) {
        logger.info("*****************调动的工作角色同步******************");
        DynamicObjectCollection oldRoleColl = transfer.getDynamicObjectCollection("bworkroleentry");
        // Roles in bworkroleentry are disabled, and roles in aworkroleentry are added, split by
        // each entry's isconpos flag.
        DynamicObjectCollection newRoleColl = transfer.getDynamicObjectCollection("aworkroleentry");

        List<Long> oldRoles = new ArrayList<>();
        List<Long> newRoles = new ArrayList<>();
        List<Long> conPosRoles = new ArrayList<>();

        for (DynamicObject oldRoleDyc : oldRoleColl) {
            oldRoles.add(oldRoleDyc.getLong("bworkrole.id"));
        }
        // Example: after-entries with role 11 (isconpos false) and role 12 (isconpos true) give
        // newRoles [11] and conPosRoles [12], and role 12 is then added with source "erfile".
        for (DynamicObject newRoleDyc : newRoleColl) {
            if (newRoleDyc.getBoolean("isconpos")) {
                conPosRoles.add(newRoleDyc.getLong("aworkrole.id"));
            } else {
                newRoles.add(newRoleDyc.getLong("aworkrole.id"));
            }
        }
        // The disable call runs before both add calls, and each call builds its own new Date().
        // The disable has no empty check, so it is sent even when oldRoles is empty; the two add
        // calls return early on an empty list.
        Long personId = HRDyObjectPropUtil.getId(transfer.getDynamicObject("person"));
        // 禁用旧的角色信息
        syncDisableWorkRoles(personId, oldRoles, "person", new Date());
        // 新增新的工作角色信息
        syncWorkRoles(personId, newRoles, new Date(), false);
        // 新增新的兼职工作角色信息
        syncWorkRoles(personId, conPosRoles, new Date(), true);
    }

    /**
     * 根据人员员工号，查询录入的任职信息,获取工作角色
     *
     * @param personNumber
     */
    public static DynamicObject getRoleIdFromOnbrdBill(String personNumber) {
        Long roleId = 0L;
        // 根据员工号查询入职单
        QFilter numberFilter = new QFilter("empnumber", "=", personNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HEO_ONBRDBILL);
        // Reads workroleentry.workrole, workroleentry.isconpos and effectdate from the
        // heo_stdonbrdbill row whose empnumber matches, and returns that row to the caller
        // unchanged.
        DynamicObject person = serviceHelper.queryOne(PROP_ROLEENTRY + "." + PROP_WORKROLE + ", " + PROP_ROLEENTRY + ".isconpos, effectdate", new QFilter[]{numberFilter});

        return person;
    }

    /**
     * 入职办理界面流程代码中获取onboarding对应的person
     * 外部传入eventId
     *
     * @param eventId
     * @return
     */
    public static Long getOnBrdPersonIdByEventId(Long eventId) {
        Long personId = null;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(SyncWorkRolesService.PAGE_HEO_ONBRDBILLEVENT);
        // Reads sourcebill from the heo_onbrdbillevent record for eventId, and tries the same read
        // on heo_stdonbrdevent when none is found.
        DynamicObject onBrdBill = serviceHelper.queryOne(SyncWorkRolesService.PROP_SOURCEBILL, eventId);
        // 未找到时从标准入职事件中查询
        if (null == onBrdBill) {
            serviceHelper = new HRBaseServiceHelper(SyncWorkRolesService.PAGE_HEO_STDONBRDEVENT);
            onBrdBill = serviceHelper.queryOne(SyncWorkRolesService.PROP_SOURCEBILL, eventId);
        }

        if (onBrdBill != null) {
            // The sourcebill value is what gets returned as the person id; the result stays null
            // when neither entity yields a record.
            personId = onBrdBill.getLong(SyncWorkRolesService.PROP_SOURCEBILL);
        }
        return personId;
    }

    /**
     * 代码中获取调动单的工作角色
     * 外部传入eventId
     * @param eventId
     * @return
     */
    public static DynamicObject  getRolesFromTransferBill(Long eventId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_transferevent");
        QFilter filter = new QFilter("id", "=", eventId);
        // First reads sourcebill from the hers_transferevent row with this id, then loads the
        // hers_intratransferbill row it points to with its bworkrole and aworkrole entry fields.
        DynamicObject transferBill = serviceHelper.queryOriginalOne("sourcebill",new QFilter[]{filter});

        serviceHelper = new HRBaseServiceHelper("hers_intratransferbill");
        QFilter idFilter = new QFilter("id", "=", transferBill.getLong("sourcebill"));
        DynamicObject transfer = serviceHelper.queryOne("bworkroleentry.bworkrole, aworkroleentry.aworkrole", new QFilter[]{idFilter});
        return transfer;
    }

    /**
     * 查询人员模型  人员
     *
     * @param personId
     * @return
     */
    public static Map<String, Object> getPersonModeId(Long personId) {
        Map<String, Object> personModelId = new HashMap<>();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HERS_DEPMP);

        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter businessstatus = new QFilter("businessstatus", "=", "1");
        // Takes one row with person = personId and businessstatus = "1". The map always holds
        // person as the argument itself; employee, cmpemp and depemp (the row's own id) are added
        // only when a row is found.
        DynamicObject person = serviceHelper.queryOne("employee.id, cmpemp.id, person.id, id", new QFilter[]{personFilter, businessstatus});
        logger.info("*********personId：-----》 " + personId);
        personModelId.put("person", personId);
        if (person != null) {
            personModelId.put("employee", person.getLong("employee.id"));
            personModelId.put("cmpemp", person.getLong("cmpemp.id"));
            personModelId.put("depemp", person.getLong("id"));

            logger.info("*********EMPLOYEE：-----》 " + person.getLong("employee.id"));
            logger.info("*********getLong：-----》 " + person.getLong("cmpemp.id"));
            logger.info("*********DEPEMP：-----》 " + personId);
        }
        return personModelId;
    }

    /**
     * 根据传入的model查询
     */
    public static Map<String, Long> getPersonModeIdByModel(Long personId, String personModel) {
        Map<String, Long> personModelId = new HashMap<>();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HERS_DEPMP);

        QFilter businessstatus = new QFilter("businessstatus", "=", "1");
        QFilter personFilter = null;
        // "depemp" filters on the row's own id, and any other model name is used directly as the
        // field name. Example: ("employee", 7) filters employee = 7, and ("depemp", 7) filters id
        // = 7.
        if (HRStringUtils.equals("depemp",personModel)){
            personFilter = new QFilter("id", "=", personId);
        }else {
            personFilter = new QFilter(personModel, "=", personId);
        }

        DynamicObject person = serviceHelper.queryOne("employee.id, cmpemp.id, person.id, id", new QFilter[]{personFilter, businessstatus});
        logger.info("*********personId：-----》 " + personId);
        // Unlike getPersonModeId, all four keys, including person, come from the found row, so the
        // map is empty when nothing matches.
        if (person != null) {
            personModelId.put("person", person.getLong("person.id"));
            personModelId.put("employee", person.getLong("employee.id"));
            personModelId.put("cmpemp", person.getLong("cmpemp.id"));
            personModelId.put("depemp", person.getLong("id"));

            logger.info("*********EMPLOYEE：-----》 " + person.getLong("employee.id"));
            logger.info("*********getLong：-----》 " + person.getLong("cmpemp.id"));
            logger.info("*********DEPEMP：-----》 " + personId);
        }
        return personModelId;
    }

}
