/*
 * Creates a resignation bill for a labour-dispatch person and writes the matching dispatch
 * history. It also builds export rows and header data through raw SQL, and checks whether a
 * dispatch file may still be operated on. generateQuitBill is the write path: it fills and saves a
 * bill, reloads it, and adds future history when the quit date is in the future. Otherwise it
 * saves history, makes it effective and terminates the file through ERManFileService.
 * getExcelInfoOld, getExcelInfo and getPersonBasicInfo bind the current locale five times before
 * other parameters, then turn rows into maps through putValueToMap with a field array. One shared
 * instance is handed out by getInstance, and no per-call data is kept in fields.
 */
package kd.hr.hers.business.file.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hers.business.file.dataservice.person.factory.HersDataFactory;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;
import kd.hr.hers.business.quit.service.QuitDataOperationService;
import kd.hr.hers.common.constans.HERSChartDataConstans;

/**
 * 劳务派遣档案Helper
 */
public class DispchFileHelper {
    private static final Log logger = LogFactory.getLog(DispchFileHelper.class);

    /*离职结束日期的参数键 */
    public static final String KEY_ENDDATE = "enddate";

    /*最后工作日期的参数键 */
    public static final String KEY_LASTWORKDAY = "lastworkday";

    // excel导出sql查询返回字段（旧逻辑：人员和任职经历数据源）
    private static final String[] OLD_FIELDS = new String[]{
            "PERSONID", "PERSONNAME", "MOBILE", "EMAIL", "COMPANYNAME",
            "ADMINORGNAME", "POSITIONNAME", "JOBNAME", "EFFECTDATE", "DISPCHENTRYTIME", "DISPCHSTATUS",
            "EMPPOSID"
    };
    /**
     * Column aliases read by getExcelInfo; the order must match the select list, because
     * putValueToMap looks up each column's SQL type by position (i + 1) while reading its value by
     * name. OLD_FIELDS above is the same list without ERMANID and serves getExcelInfoOld.
     */
    private static final String[] FIELDS = new String[]{
            "PERSONID", "PERSONNAME", "MOBILE", "EMAIL", "COMPANYNAME",
            "ADMINORGNAME", "POSITIONNAME", "JOBNAME", "EFFECTDATE", "DISPCHENTRYTIME", "DISPCHSTATUS",
            "EMPPOSID","ERMANID"
    };
    // 上部基础信息展示的数据
    private static final String[] BASIC_FIELDS = new String[]{
            "PERSONNAME", "PERSONGENDER", "PERSONNUM", "PERSONHEADIMAGE",
            "JOBNAME", "POSITIONNAME", "CRETYPENAME","CRENUMBER","DEPARTMENT","STARTDATE"
    };
    /**
     * 离岗原因描述
     */
    public static final String KEY_REASON = "reason";

    /**
     * 单例
     */
    private static final DispchFileHelper dispchHelper = new DispchFileHelper();

    /**
     * Returns the one eagerly created instance; every caller shares it, so the helper must not
     * keep per-call data in fields.
     */
    public static DispchFileHelper getInstance() {
        return dispchHelper;
    }

    /**
     *生成离职单
     * @param dataMap   基础数据
     */
    public void generateQuitBill(Map<String, Object> dataMap) {
        // 组装参数
        Long personId = (Long)dataMap.get("person");
        // 离职日期
        Date expectQuitDate = (Date)dataMap.get("expectquitdate");
        // 最后工作日期
        Date lastWorkDate = (Date)dataMap.get("lastworkdate");
        // The same helper on hers_quitapplybill_view is used to save, reload and finally update
        // the bill, so all three steps act on one entity.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("hers_quitapplybill_view");
        DynamicObject billDy = billHelper.generateEmptyDynamicObject();
        this.setCreateField(billDy);
        this.setModifyField(billDy);
        // The barcode comes from NumberGenerater with prefix LEA and the current date, and is
        // separate from the bill number the code rule produces below.
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "LEA");
        billDy.set("barcode",barCode);
        //申请人
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //申请时间
        Date sysCurrentTime = new Date();
        billDy.set("applier",userId);
        billDy.set("applydate",sysCurrentTime);
        // The code rule hers_quitapplybilllabdip receives the partly filled bill, so only the
        // fields set before this call (creator, modifier, barcode, applier, apply date) are
        // already on the object passed to it.
        String applyNum = CodeRuleServiceHelper.getNumber("hers_quitapplybilllabdip", billDy, null);
        //申请编号
        billDy.set("billno",applyNum);
        // getEnterDate filters the employment relation on this same value 103010.
        billDy.set("prequittype",103010L);
        //申请类型
        billDy.set("applytype","3");
        //离职状态
        billDy.set("quitstatus","4");

        // 人员
        billDy.set("person",personId);

        //离职雇员
        Long bEmployeeId = getBeEmployeeId(personId);
        // bEmployeeId is 0 when the person has no employee in business status 1; that 0 is still
        // stored here and later passed to terminalERManFile.
        billDy.set("bemployee", bEmployeeId);
        //目标雇员
        Long targetEmployeeId = ORM.create().genLongId("hers_employee");
        billDy.set("aemployee", targetEmployeeId);
        // 离职日期
        billDy.set("expectquitdate",expectQuitDate);
        // 生效日期
        billDy.set("effectdate",expectQuitDate);
        // 最后工作日期
        billDy.set("lastworkdate",lastWorkDate);
        // One top-info map supplies both the expected and the current department, position and
        // job, so they start out equal; translateDataType turns BigDecimal or Long ids into Long
        // and keeps null as null.
        Map<String, Object> map = HersDataFactory.getPersonDataInstance().queryPersonalFileTopInfoByPersonID(personId);
        //期望部门
        billDy.set("expectdep",translateDataType(map.get("ADMINORGID")));
        //期望岗位
        billDy.set("expectpos",translateDataType(map.get("POSITIONID")));
        //期望职务
        billDy.set("expectjob",translateDataType(map.get("JOBID")));
        //当前公司
        billDy.set("bcompany",translateDataType(map.get("COMPANYID")));
        //当前行政组织
        billDy.set("badminorg",translateDataType(map.get("ADMINORGID")));
        //当前岗位
        billDy.set("bposition",translateDataType(map.get("POSITIONID")));
        //当前职务
        billDy.set("bjob",translateDataType(map.get("JOBID")));
        //离职状态,已离职
        billDy.set("quitstatus","4");
        // Entry date is the start date of the first active employment relation found by
        // getEnterDate, or null when there is none.
        billDy.set("entrydate",this.getEnterDate(personId));
        //设置证件类型
        setPercreInfo(personId, billDy);
        //单据状态
        billDy.set("billstatus","B");
        // The bill is saved before any history is written because the history steps below need
        // this saved id to find the quit event via getEventIdByBillId, which throws if no event
        // references the bill.
        DynamicObject saveDy = (DynamicObject) billHelper.saveOne(billDy);

        Long billId = saveDy.getLong("id");

        // 重新查询保存后的单据
        QFilter idFilter = new QFilter("id", "=", billId);
        // Reloading by id gives the stored object; billData[0] assumes the bill just saved is
        // found, and this same array is later passed to update and syncData.
        DynamicObject[] billData = billHelper.loadDynamicObjectArray(new QFilter[]{idFilter});

        DynamicObject quitBill = billData[0];

        boolean quitStatus = false;
        // If the current instant is before the expected quit date (for example quitting tomorrow),
        // only new history is added and quitstatus ends as 3. A date at or before now saves and
        // effects history, terminates the dispatch file and ends with 4. expectquitdate must be
        // non-null or this comparison throws.
        if (sysCurrentTime.before(expectQuitDate)) {
            //未来离职,添加历史
            PersonnelChangeService.getInstance().addNewHisForQuit(quitBill);
            // Dispatch history for the same bill follows the personnel history, both in the
            // not-yet-effective form.
            this.addNewHisByDispch(quitBill.getLong("id"),personId,expectQuitDate,lastWorkDate);
        } else {
            PersonnelChangeService.getInstance().saveAndEffectHisForQuit(quitBill);
            // After the personnel history is made effective, the dispatch history is saved and
            // effected with the same quit date, and then the file of the leaving employee is
            // terminated using the bill's quit event.
            this.saveAndEffectHisByDispch(quitBill.getLong("id"),personId,expectQuitDate,lastWorkDate);
            // 终止劳务派遣档案
            ERManFileService.getInstance().terminalERManFile(null, bEmployeeId, null, getEventIdByBillId(billId),
                    expectQuitDate);
            quitStatus = true;
        }
        // Before saving, quitstatus was 4 in both branches; here it is set to 3 for a future quit,
        // and effectdate and the actual last work date are written onto the reloaded bill.
        quitBill.set("quitstatus", quitStatus ? "4" : "3");
        quitBill.set("effectdate", expectQuitDate);
        quitBill.set("actuallastworkdate", lastWorkDate);
        // Update and the following sync both take the reloaded array, so they see the status and
        // dates set just above.
        billHelper.update(billData);

        // 同步离职数据
        QuitDataOperationService.getInstance().syncData(billData);

    }

    /**
     * 保存并生效劳务派遣历史
     * @param billId 单据id
     * @param personId 人员ID
     * @param expectQuitDate 期望离职日期
     * @param lastWorkDate   最后工作日
     */
    private void saveAndEffectHisByDispch(long billId, Long personId, Date expectQuitDate, Date lastWorkDate) {
        // Throws KDBizException before anything is changed if no quit event points at this bill.
        Long eventId = getEventIdByBillId(billId);
        HRBaseServiceHelper dispchHelper = new HRBaseServiceHelper("hers_emplabdispch");
        // Only the first dispatch record of the person is used, and with none found the method
        // does nothing; the status is set to 1 before conversion so the history object is built
        // from the updated record.
        DynamicObject[]  dispchDys = dispchHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", personId)});
        if(dispchDys.length != 0){
            //劳务派遣状态变为已离职
            dispchDys[0].set("labdispchstatus", "1");

            DynamicObject dispchHisDy = HRHistoryHelper.convertCurrentDyToHisDy("hers_emplabdispch", dispchDys[0]);

            //设置变动事务和生效日期
            dispchHisDy.set("ce",eventId);
            dispchHisDy.set("bsed",expectQuitDate);

            // TimeSeqAttachService pairs history entity hers_emplabdispchhis with current entity
            // hers_emplabdispch; calling saveAndEffectDataHis here instead of addNewDataHis is the
            // only difference from addNewHisByDispch.
            TimeSeqAttachService service = new TimeSeqAttachService("hers_emplabdispchhis", "hers_emplabdispch");
            service.saveAndEffectDataHis(dispchHisDy);
        }
    }

    /**
     * 未来离职新增劳务派遣历史记录
     */
    private void addNewHisByDispch(long billId, Long personId, Date expectQuitDate, Date lastWorkDate){
        Long eventId = getEventIdByBillId(billId);
        HRBaseServiceHelper hersDispchHelper = new HRBaseServiceHelper("hers_emplabdispch");
        DynamicObject[] dispchDys = hersDispchHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", personId)});
        if(dispchDys.length != 0){
            dispchDys[0].set("labdispchstatus", "1");
            DynamicObject dispchHisDy = HRHistoryHelper.convertCurrentDyToHisDy("hers_emplabdispch", dispchDys[0]);

            //设置变动事务和生效日期
            dispchHisDy.set("ce",eventId);
            dispchHisDy.set("bsed",expectQuitDate);
            TimeSeqAttachService service = new TimeSeqAttachService("hers_emplabdispchhis", "hers_emplabdispch");
            // Used by the future-quit branch of generateQuitBill; every step before this call
            // matches saveAndEffectHisByDispch.
            service.addNewDataHis(dispchHisDy);
        }
    }

    /**
     * 根据离职申请单id,获取离职单据事务id
     *
     * @param billId 离职申请单id
     * @return 离职事务id
     */
    public Long getEventIdByBillId(long billId) {
        // Looks up hers_quitbillevent by sourcebill equal to the bill id and returns that event's
        // id; when none is found the exception aborts the caller.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitbillevent");
        QFilter sourceBillFilter = new QFilter("sourcebill", "=", billId);
        DynamicObject eventDy = serviceHelper.queryOriginalOne("id", new QFilter[] {sourceBillFilter});
        if (eventDy != null) {
            return eventDy.getLong("id");
        }
        throw new KDBizException(ResManager.loadKDString("没有找到离职单据事务id！", "DispchFileHelper_0",
                "hr-hers-business", new Object[]{}));
    }


    /**
     * Copies the person's major credential type and number onto the bill; if no credential is
     * flagged ismajor, both bill fields are left unset.
     */
    private void setPercreInfo(Long personId,DynamicObject billDy){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percre");
        QFilter personFilter = new QFilter("person","=", personId);

        QFilter majorFilter = new QFilter("ismajor","=", true);

        DynamicObject creDy = helper.queryOriginalOne("id,number,credentialstype.id",new QFilter[]{personFilter,majorFilter});

        if(creDy != null){
            //主要证件类型
            Long type = creDy.getLong("credentialstype.id");

            //证件号码
            String num = creDy.getString("number");

            billDy.set("credentialstype",type);

            billDy.set("certnumber",num);
        }
    }
    /**
     * Returns the id of the person's employee in business status 1, or 0L rather than null when
     * none exists, so callers must treat 0 as no employee.
     */
    private Long getBeEmployeeId(Long personId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_employee");
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("businessstatus", "=", "1"));
        QFilter[] filters = {filter};
        DynamicObject employee = hrBaseServiceHelper.queryOriginalOne("id", filters);
        if (employee == null) {
            return 0L;
        } else {
            return employee.getLong("id");
        }

    }

    /**
     * 获取导出数据的封装 返回参数map
     *
     * @param pkIds 任职经历主键id
     * @return excel数据源
     */
    public List<Map<String, Object>> getExcelInfoOld(Object[] pkIds) {
        // The locale is bound five times, once per localized join below (person, company, org,
        // job, position), in the same order as their placeholders.
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuilder sb = new StringBuilder();
        sb.append(" select person.fid PERSONID, personl.fname PERSONNAME, contact.fphone MOBILE, ");
        sb.append(" contact.fperemail EMAIL, company_l.fname COMPANYNAME, org_l.fname ADMINORGNAME, ");
        sb.append(" position_l.fname POSITIONNAME, job_l.fname JOBNAME, entrel.fstartdate EFFECTDATE, ");
        sb.append(" dispch.fdispchentrytime DISPCHENTRYTIME, dispch.flabdispchstatus DISPCHSTATUS, ");
        sb.append(" rel.fid EMPPOSID");
        sb.append(" from t_hrpi_empposorgrel rel");
        sb.append(" left join t_hrpi_person person on person.fid = rel.fpersonid");
        sb.append(" left join t_hrpi_person_l personl on personl.fid = person.fid and personl.flocaleid = ?");
        sb.append(" left join t_hers_percontact contact on contact.fpersonid = person.fid");//人员联系方式
        sb.append(" left join t_hrpi_empentrel entrel on entrel.fpersonid = person.fid");//雇佣生效起始日（开始工作的时间）
        sb.append(" left join t_hers_emplabdispch dispch on dispch.fpersonid = person.fid");//劳务派遣信息
        sb.append(" left join t_haos_adminorg company on rel.fcompanyid = company.fid");
        sb.append(" left join t_haos_adminorg_l company_l on company_l.fid = company.fid and company_l.flocaleid = ?");
        sb.append(" left join t_haos_adminorg org on rel.fadminorgid = org.fid");
        sb.append(" left join t_haos_adminorg_l org_l on org_l.fid = org.fid and org_l.flocaleid = ?");
        sb.append(" left join t_hjms_job job on job.fid = rel.fjobid");
        sb.append(" left join t_hjms_job_l job_l on job_l.fid = job.fid and job_l.flocaleid = ?");
        sb.append(" left join t_haos_position personposition on personposition.fid = rel.fpositionid");
        sb.append(" left join t_haos_position_l position_l on position_l.fid = personposition.fid and position_l.flocaleid = ?");
        // Only in-system primary assignment relations are exported; the joins start from the
        // relation and reach the contact, employment and dispatch tables through the person id.
        sb.append(" where rel.fisinsystem = '1' and rel.fisprimary = '1'");

        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        // pkIds must not be null; an empty array skips the filter and exports all matching
        // relations. For pkIds {11, 12} the loop appends "?,?,", the delete drops the last comma
        // and the clause becomes " AND rel.fid in (?,? )" with parameters [locale x5, "11", "12"];
        // ids are bound as strings.
        if (pkIds.length != 0) {
            sb.append(" AND rel.fid in (");
            int size = pkIds.length;
            for (int i = 0; i < size; i++) {
                sb.append("?,");
                paramList.add(String.valueOf(pkIds[i]));
            }
            sb.delete(sb.length() - 1,sb.length());
            sb.append(" )");
        }
        Object[] params = paramList.toArray();
        // Rows are converted with OLD_FIELDS, whose order matches this select list.
        return HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sb.toString(), params,
                (ResultSet rs) -> putValueToMap(rs, OLD_FIELDS));
    }

    /**
     * 获取导出数据的封装 返回参数map
     *
     * @param pkIds 劳务派遣档案主键id
     * @param orderBy 排序方式
     * @return excel数据源
     */
    public List<Map<String, Object>> getExcelInfo(Object[] pkIds, String orderBy) {
        // As in getExcelInfoOld, the five locale values bind the five localized joins in order,
        // before any id parameters.
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuilder sb = new StringBuilder();
        sb.append(" select person.fid PERSONID, personl.fname PERSONNAME, contact.fphone MOBILE, ");
        sb.append(" contact.fperemail EMAIL, company_l.fname COMPANYNAME, org_l.fname ADMINORGNAME, ");
        sb.append(" position_l.fname POSITIONNAME, job_l.fname JOBNAME, entrel.fstartdate EFFECTDATE, ");
        sb.append(" erman.fstartdate DISPCHENTRYTIME, dispch.flabdispchstatus DISPCHSTATUS, ");
        sb.append(" rel.fid EMPPOSID,erman.fid ERMANID");
        sb.append(" from t_hrpi_empposorgrel rel");
        // Joins here go through the dispatch file's employee and person ids rather than the
        // relation's person id, and the entry time is the file's start date instead of the
        // dispatch record's entry time.
        sb.append(" left join t_hers_ermanfile erman on rel.femployeeid = erman.femployeeid");       //关联劳务派遣档案表
        sb.append(" left join t_hers_percontact contact on contact.fpersonid = erman.fpersonid");   //人员联系方式
        sb.append(" left join t_hrpi_empentrel entrel on entrel.femployeeid = erman.femployeeid");  //雇佣关系
        sb.append(" left join t_hers_emplabdispch dispch on dispch.femployeeid = erman.femployeeid");//劳务派遣信息
        sb.append(" left join t_hrpi_person person on person.fid = erman.fpersonid");
        sb.append(" left join t_hrpi_person_l personl on personl.fid = person.fid and personl.flocaleid = ?");//语种表
        sb.append(" left join t_haos_adminorg company on rel.fcompanyid = company.fid");
        sb.append(" left join t_haos_adminorg_l company_l on company_l.fid = company.fid and company_l.flocaleid = ?");
        sb.append(" left join t_haos_adminorg org on rel.fadminorgid = org.fid");
        sb.append(" left join t_haos_adminorg_l org_l on org_l.fid = org.fid and org_l.flocaleid = ?");
        sb.append(" left join t_hjms_job job on job.fid = rel.fjobid");
        sb.append(" left join t_hjms_job_l job_l on job_l.fid = job.fid and job_l.flocaleid = ?");
        sb.append(" left join t_haos_position personposition on personposition.fid = rel.fpositionid");
        sb.append(" left join t_haos_position_l position_l on position_l.fid = personposition.fid and position_l.flocaleid = ?");
        sb.append(" where rel.fisinsystem = '1' and rel.fisprimary = '1' ");

        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        if (pkIds.length != 0) {
            // The id filter applies to dispatch file ids (erman.fid), not to relation ids as in
            // getExcelInfoOld; the placeholders are built the same way.
            sb.append(" AND erman.fid in (");
            int size = pkIds.length;
            for (int i = 0; i < size; i++) {
                sb.append("?,");
                paramList.add(String.valueOf(pkIds[i]));
            }
            sb.delete(sb.length() - 1,sb.length());
            sb.append(" )");
        }

        // A caller-supplied orderBy is appended verbatim after the where clause, so it must carry
        // its own leading space and "order by"; otherwise rows sort by dispatch status ascending,
        // then newest file start date first.
        if(!HRStringUtils.isEmpty(orderBy)){
            sb.append(orderBy);
        }else {
            sb.append(" order by dispch.flabdispchstatus asc,erman.fstartdate desc ");
        }

        Object[] params = paramList.toArray();
        return HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sb.toString(), params,
                (ResultSet rs) -> putValueToMap(rs, FIELDS));
    }

    /**
     * 根据人员id，查询基本信息数据，进行单据主页的赋值
     * @param view 视图
     * @param peresonId 人员id
     */
    public void setBaseInfoByBill(IFormView view,Long peresonId) {
        // getPersonBasicInfo returns an empty map when no row matches, so every lookup below may
        // give null.
        Map<String, Object> personBasicInfo = this.getPersonBasicInfo(peresonId);
        // String.valueOf turns a missing image or gender into the text "null", which is why the
        // picture check below also compares against "null".
        String pictureField = String.valueOf(personBasicInfo.get("PERSONHEADIMAGE"));
        String name = Objects.toString(personBasicInfo.get("PERSONNAME"), "");
        String number = Objects.toString(personBasicInfo.get("PERSONNUM"), "");
        String certifiNumber = Objects.toString(personBasicInfo.get("CRENUMBER"), "");
        String gender = String.valueOf(personBasicInfo.get("PERSONGENDER"));
        //人员头像
        Image headImg =  (Image)view.getControl("ennrollpersonimage");
        //人员名称
        Label personName =(Label)view.getControl("personname");
        //人员编号
        Label personNumber =(Label)view.getControl("personnumber");
        //入场岗位
        Label position =(Label)view.getControl("position");
        //证件类型
        Label certiType =(Label)view.getControl("certificatetype");
        //证件号码
        Label certiNumber =(Label)view.getControl("certificatenumber");
        //入场部门
        Label lblDEP =(Label)view.getControl("lbldepartment");

        // 有岗位时显示岗位
        if (personBasicInfo.get("POSITIONNAME")!= null) {
            // The position name is shown when present; otherwise the job name is shown with a
            // different caption in the same label.
            position.setText(ResManager.loadKDString("入场岗位：", "DispchFileHelper_1",
                    "hr-hers-business", new Object[]{}) + String.valueOf(personBasicInfo.get("POSITIONNAME")));
        }
        // 否则显示职位
        else {
            position.setText(ResManager.loadKDString("入场职位：", "DispchFileHelper_2",
                    "hr-hers-business", new Object[]{}) + String.valueOf(personBasicInfo.get("JOBNAME")));
        }

        lblDEP.setText(ResManager.loadKDString("入场部门：", "DispchFileHelper_3",
                "hr-hers-business", new Object[]{}) + String.valueOf(personBasicInfo.get("DEPARTMENT")));

        // The URL is set only for a non-empty value other than the text "null"; otherwise the
        // image control is left untouched.
        if (!HRStringUtils.isEmpty(pictureField) && !"null".equals(pictureField.trim())) {
            headImg.setUrl(HRImageUrlUtil.getImageFullUrl(pictureField));
        }
        personName.setText(name);
        personNumber.setText(number);
        certiType.setText(Objects.toString(personBasicInfo.get("CRETYPENAME"), ""));
        certiNumber.setText(certifiNumber);
        // 判断性别
        if ("1".equals(gender)) {
            // Gender code 1 hides the female icon, 2 hides the male icon, and any other value,
            // including a missing one, hides both.
            view.setVisible(Boolean.FALSE, "female");
        } else if ("2".equals(gender)) {
            view.setVisible(Boolean.FALSE, "male");
        } else {
            view.setVisible(Boolean.FALSE, "male");
            view.setVisible(Boolean.FALSE, "female");
        }

        //设置入职日期
        view.getModel().setValue("startworkdate", personBasicInfo.get("STARTDATE"));
    }

    /**
     * 获取人员基本信息
     * @param personId 人员id
     * @return 人员基本信息
     */
    private Map<String, Object> getPersonBasicInfo(Long personId) {
        // 1.获取语言环境
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        // 2.获取sql语句
        StringBuffer sql = this.getPersonBasicSql();
        // 3.准备条件和参数

        List<Object> paramList = new ArrayList<>();
        // The five locale values match the localized joins in getPersonBasicSql in order (person,
        // job, position, org, credential type); the person id comes last for the only other
        // placeholder, in the WHERE clause.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);

        Object[] params = paramList.toArray();
        // 4.多个结果转化map
        return HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, rs -> {
            // If several relations match, only the first row is used, and the SQL has no ORDER BY
            // to decide which.
            List<Map<String, Object>> resultList = putValueToMap(rs, BASIC_FIELDS);
            if (resultList.size() == 0) {
                return new HashMap<>();
            } else {
                return resultList.get(0);
            }
        });
    }

    /**
     * 人员基本信息查询的sql
     * @return sql
     */
    private StringBuffer getPersonBasicSql() {
        // Aliases here must stay in the same order as BASIC_FIELDS, since putValueToMap reads
        // column types by position.
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        //人员姓名， 人员性别, 人员编号
        sql.append(" PL.FNAME PERSONNAME, PROP.FGENDER PERSONGENDER, P.FNUMBER PERSONNUM,");
        //人员头像 职务, 职位
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE,JOBL.FNAME JOBNAME,POSITION_L.FNAME POSITIONNAME,");
        //当前证件类型, 当前证件号码
        sql.append(" CRETYPE_L.FNAME CRETYPENAME, CRE.FNUMBER CRENUMBER,ADMINORG_L.FNAME DEPARTMENT,REL.FSTARTDATE STARTDATE");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_POSITION PERSONPOSITION ON PERSONPOSITION.FID = REL.FPOSITIONID");
        sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = PERSONPOSITION.FID AND POSITION_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ADMINORG ON ADMINORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ADMINORG_L ON ADMINORG_L.FID = ADMINORG.FID AND ADMINORG_L.FLOCALEID = ?");
        // The credential join keeps only the major credential, the same condition setPercreInfo
        // uses.
        sql.append(" LEFT JOIN T_HRPI_PERCRE CRE ON CRE.FPERSONID = P.FID AND CRE.FISMAJOR = '1'");
        sql.append(" LEFT JOIN T_HBSS_CREDENTIALSTYPE CRETYPE ON CRETYPE.FID = CRE.FCREDENTIALSTYPEID");
        sql.append(" LEFT JOIN T_HBSS_CREDENTIALSTYPE_L CRETYPE_L ON CRETYPE_L.FID = CRETYPE.FID AND CRETYPE_L.FLOCALEID = ?");
        // Because these REL conditions sit in WHERE rather than in the join, a person with no
        // active, in-system, primary relation returns no row at all despite the left joins.
        sql.append(" WHERE P.FID = ? AND REL.FBUSINESSSTATUS = '1' AND REL.FISINSYSTEM = '1' AND REL.FISPRIMARY = '1'");
        return sql;
    }

    /**
     * 将查询结果集按字段转为map列表
     * @param rs 查询结果集
     * @param fields 字段名
     * @return 返回map的数据
     * @throws SQLException 读取结果集失败
     */
    private List<Map<String, Object>> putValueToMap(ResultSet rs, String[] fields) throws SQLException {
        // Each row becomes a map keyed by the given field names; every key is present, with null
        // for SQL NULL.
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        while (rs.next()) {
            Map<String, Object> resultMap = new HashMap<>();
            int len = fields.length;
            for (int i = 0; i < len; i++) {
                Object object = rs.getObject(fields[i]);
                if (object == null) {
                    resultMap.put(fields[i], null);
                } else {
                    ResultSetMetaData metaData = rs.getMetaData();
                    // The type is taken by position i + 1 while the value is read by name, so
                    // fields must list the columns in select order, or a value would be converted
                    // using another column's type.
                    String columnType = metaData.getColumnTypeName(i + 1);
                    switch (columnType.toUpperCase()) {
                        case "CHAR":
                        case "VARCHAR":
                        case "VARCHAR2":
                        case "NVARCHAR":
                        case "NVARCHAR2":
                            resultMap.put(fields[i], rs.getString(fields[i]));
                            break;
                        case "INTEGER":
                            resultMap.put(fields[i], rs.getInt(fields[i]));
                            break;
                        case "BIGINT":
                            resultMap.put(fields[i], rs.getLong(fields[i]));
                            break;
                        case "NUMBER":
                            // For NUMBER, a BigDecimal value stays BigDecimal; any other value is
                            // read as a long.
                            if (rs.getObject(fields[i]) instanceof BigDecimal) {
                                resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            } else {
                                resultMap.put(fields[i], rs.getLong(fields[i]));
                            }
                            break;
                        case "DATE":
                        case "DATETIME":
                            resultMap.put(fields[i], rs.getDate(fields[i]));
                            break;
                        case "DECIMAL":
                            resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            break;
                        default:
                            // Types not listed above keep the driver's object as returned.
                            resultMap.put(fields[i], rs.getObject(fields[i]));
                    }
                }
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * 设置创建人和创建时间
     * @param dy 数据对象
     */
    public  void setCreateField(DynamicObject dy){
        // generateQuitBill calls this and setModifyField on a new bill, so both stamps carry the
        // current request's user id.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator",userId);
        dy.set("createtime",sysCurrentTime);
    }

    /**
     * 设置修改人和修改时间
     * @param dy 数据对象
     */
    public  void setModifyField(DynamicObject dy){
        Long userId= Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("modifier",userId);
        dy.set("modifytime",sysCurrentTime);
    }

    /**
     * 将数字转为Long型
     * @param value 数值对象
     * @return Long型
     */
    private Long translateDataType(Object value) {
        if (value == null) {
            return null;
        }
        // A non-null value that is neither BigDecimal nor Long, such as an Integer 5, yields 0L
        // rather than its value; a BigDecimal 12.7 becomes 12.
        Long finalValue = 0L;
        if (value instanceof BigDecimal) {
            finalValue = ((BigDecimal) value).longValue();

        } else if (value instanceof Long) {
            finalValue = (Long)value;
        }
        return finalValue;
    }

    /**
     * 获取入职日期
     * @param personId 人员id
     * @return 入职日期
     */
    private Date getEnterDate(Long personId){
        // A null or zero person id returns null without querying.
        if (personId == null || personId == 0L) {
            return null;
        }
        Date enterDate = null;
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter filter = new QFilter("person","=", personId);
        // Only active employment relations of type 103010 count; when several match, the start
        // date of the first one returned is used.
        filter.and(new QFilter("laborreltype","=", 103010L));
        filter.and(new QFilter("businessstatus", "=", "1"));
        QFilter[] filters = {filter};
        DynamicObject[] employees = hrBaseServiceHelper.queryOriginalArray("id,startdate", filters);
        if(employees != null && employees.length > 0){
            enterDate = employees[0].getDate("startdate");
        }
        return enterDate;
    }

    /**
     * 查询是否已有离职单或档案已结束
     *
     * @param personId 人员id
     * @param objectPkId 劳务派遣档案id
     * @return 判断是否能操作该劳务派遣档案
     */
    public Map<String, Object> isCanOperate(Long personId, Long objectPkId) {
        // Any quit bill of the person, whatever its status, blocks operation; the file status only
        // decides when there is no bill.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("hers_quitapplybill_view");
        QFilter personFilter = new QFilter("person", "=", personId);
        DynamicObject[] canOperateDys = billHelper.queryOriginalArray("quitstatus,lastworkdate,expectquitdate",
                new QFilter[] {personFilter});
        // 劳务派遣档案表
        HRBaseServiceHelper ermanHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter ermanFilter = new QFilter("id", "=", objectPkId);
        DynamicObject ermanDy = ermanHelper.queryOne("status", new QFilter[] {ermanFilter});
        // status stays an empty string when the file id matches nothing, which falls through to
        // operable.
        String status = "";
        if (ermanDy != null) {
            status = ermanDy.getString("status");
        }

        Map<String, Object> resultMap = new HashMap<>();
        // 已存在离职单时不可操作
        if (canOperateDys.length> 0) {
            resultMap.put("iscanoperate",Boolean.FALSE);
            // The reason uses only the first bill's status: 4 reports the file as ended, any other
            // status reports that dispatch termination was already done.
            String quitStatus = canOperateDys[0].getString("quitstatus");
            String message = "4".equals(quitStatus) ? ResManager.loadKDString("该劳务派遣档案已结束", "DispchFileHelper_4", "hr-hers-business", new Object[] {})
                    : ResManager.loadKDString("该劳务派遣档案已操作终止派遣", "DispchFileHelper_5", "hr-hers-business", new Object[] {});
            resultMap.put(DispchFileHelper.KEY_REASON, message);
            //离职最后工作日期，离职时间返回给前端
            Date lastWorkDate = canOperateDys[0].getDate("lastworkdate");
            Date expectQuitDate = canOperateDys[0].getDate("expectquitdate");
            // Dates are returned as epoch milliseconds; a missing date is sent as null.
            resultMap.put(DispchFileHelper.KEY_LASTWORKDAY, lastWorkDate == null ? null : lastWorkDate.getTime());
            resultMap.put(DispchFileHelper.KEY_ENDDATE, expectQuitDate == null ? null : expectQuitDate.getTime());
        }else if(HRStringUtils.equals("-1", status)){
            resultMap.put("iscanoperate",Boolean.FALSE);
            String message = ResManager.loadKDString("该劳务派遣档案已结束", "DispchFileHelper_6", "hr-hers-business", new Object[] {});
            resultMap.put(DispchFileHelper.KEY_REASON, message);
        }else {
            // Only in this case is iscanoperate true, and no reason or date keys are added.
            resultMap.put("iscanoperate",Boolean.TRUE);
        }
        return resultMap;
    }


}
