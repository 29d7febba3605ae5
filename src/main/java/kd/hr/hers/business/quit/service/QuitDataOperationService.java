/*
 * Handles the data work behind an employee quit, linking a quit apply bill, a quit transaction
 * bill and the quit event found in hers_quitbillevent, whose source bill is always the apply id.
 * syncData turns each apply bill into a saved transaction bill, saves its collaborators, and, for
 * applies of type "3" already in status "4", builds the quit file, ends work roles and terminates
 * the employee relation file. effectPersonFileByBillId does the same finishing work for the other
 * flow, inside one transaction and after the event's history has been made effective.
 * syncPersonFileData and updatePersonFileBatch create or update per-event history, and the discard
 * methods void it again and set change records to -1. The only shared state is the static logger,
 * constants and singleton, so each call works on its own locals.
 */
package kd.hr.hers.business.quit.service;

import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.helper.ERFileHelper;
import kd.hr.hers.business.file.service.SyncWorkRolesService;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpEntRelService;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.business.quit.ChgOrgHelper;
import kd.hr.hers.common.constans.HERSChartDataConstans;
import kd.hr.hers.common.quit.constants.HERSQuitConstants;
import kd.hr.hers.common.util.CalculateAgeUtil;

/**
 * The class has no instance fields, so the one shared instance keeps no state between calls. Every
 * method reads what it needs from the database or from its arguments.
 */
public class QuitDataOperationService {
    private static Log logger = LogFactory.getLog(QuitDataOperationService.class);
    // 单例
    private static final QuitDataOperationService quitService = new QuitDataOperationService();
    // transactionbill
    // include properties
    private static final List<String> mainIncludePro =
            new ArrayList<>(Arrays.asList("applier", "applydate", "ismultientry","org", "applytype","sourceclient"
                    , "bhrbu", "baffiliateadminorg", "bempgroup", "bermanfileid"
                    , "bermanfilevid", "aemployee", "badminorg", "bposition", "bjob", "person"
                    , "expectquitdate", "lastworkdate", "iscompensation", "expectjob", "expectjobgrade"
                    , "expectpos", "expectdep", "bcompany", "duration", "isprotocol", "vacation"
                    , "compensationdesc", "agencydesc", "protocoldesc", "fastquitdesc", "detainmentdesc"
                    , "quitreasondesc", "quittype","quitentryofpertag", "quitreason", "quitdirection"
                    , "bemployee", "effectdate", "actuallastworkdate", "certnumber", "entrydate"
                    , "credentialstype", "quitstatus", "expectjoblevel"));
    // source bill
    private static final String SOURCE_BILL = "sourcebill";
    // source entity
    private static final String SOURCE_ENTITY = "sourceentity";

    /**
     * 劳务派遣离职类型
     */
    private static final long QUITTYPE_LABDISPACH = 103010L;

    /**
     * 返聘离职类型
     */
    private static final long QUITTYPE_REHIRE = 104010L;

    /**
     * Returns the single instance that is created eagerly when the class loads. Callers reach this
     * service only through it.
     */
    public static QuitDataOperationService getInstance(){
        return quitService;
    }

    /**
     * Returns false only for a missing bill id or a missing quit event. Once the transaction has
     * started, any failure is rethrown after rollback instead of being turned into false. True is
     * returned only after every step in the transaction body has finished.
     */
    public boolean effectPersonFileByBillId(Long billId, Long employeeId){
        boolean isSuccess = false;
        // An id of zero is handled the same as null, so no query runs for an unsaved bill.
        if(billId == null || billId == 0){
            return isSuccess;
        }
        //根据办理单id先查出对应申请单id，再由申请单id查出对应事件id
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quittransactionbill");
        // 申请单,实际最后工作日期，生效日期
        String property = ",person.id personid,aemployee.id empid,org.id";
        // The aliases personid, empid and org.id are loaded together with the dates. This lets the
        // same row be passed unchanged to syncERFileInfo at the end of the transaction.
        DynamicObject tranDy = helper.queryOriginalOne(
                "apply" + ",effectdate effectdate,"
                        + "actuallastworkdate lastworkdate, prequittype.id" + property, billId);
        long applyId = tranDy.getLong("apply");
        Date effectDate = tranDy.getDate("effectdate");
        Date lastWorkDate = tranDy.getDate("lastworkdate");
        // The event is looked up by the apply bill id, not the transaction bill id, because quit
        // events record the apply bill as their source.
        long eventId = PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", applyId);
        // When no event exists, the method stops before opening a transaction, so nothing is
        // written.
        if(eventId == 0){
            return isSuccess;
        }
        // TX.required puts all the writes below into one transaction: event dates, history, the
        // quit file, work roles and the relation file. They commit together or roll back together.
        try(TXHandle txHandle = TX.required()) {
            try {
                //修改生效日期
                PersonnelChangeService.getInstance()
                        .modifyEffectDateForQuit(eventId, lastWorkDate, effectDate);
                //生效历史数据
                PersonnelChangeService.getInstance().effectHisForQuit(eventId);
                // The quit type was selected as "prequittype.id" in the query above, so it is read
                // back with that same key.
                long quitTypeId = tranDy.getLong("prequittype" + ".id");
                // For type 102010, the history of the hers_empintshp entities is also made
                // effective. The branch below then skips the quit file for this type as well.
                if (102010L == quitTypeId) {
                    //生效实习有关兼容数据
                    TimeSeqAttachService timeService = new TimeSeqAttachService("hers_empintshphis", "hers_empintshp");
                    timeService.effectDataHis(eventId);
                }
                // The labor-dispatch, internship and rehire types skip the quit file, matching
                // the sync path.
                if(QUITTYPE_LABDISPACH == quitTypeId){
                    //生效劳务派遣有关兼容数据
                    TimeSeqAttachService timeService = new TimeSeqAttachService("hers_emplabdispchhis", "hers_emplabdispch");
                    // For the labor-dispatch type, only its own history pair is made effective,
                    // and no quit file is created. Every type other than labor dispatch, 102010
                    // and rehire goes on to addQuitFile.
                    timeService.effectDataHis(eventId);
                }else if (102010L != quitTypeId && QUITTYPE_REHIRE != quitTypeId){
                    //生成离职人员档案
                    addQuitFile(billId, employeeId);
                }
                logger.error("**************失效工作角色---->QuitDataOperationService.effectPersonFileByBillId(Long, Long)");
                // Work roles end on the day before the quit takes effect. For example, an effect
                // date of day D gives D minus one as the last active day.
                Date endDate = HRDateTimeUtils.getBeforeDay(effectDate);
                SyncWorkRolesService.syncDisableWorkRole(employeeId, null, "employee", endDate);
                //同步生成员工关系管理档案
                syncERFileInfo(tranDy, employeeId, eventId, effectDate);
            }catch (Exception e){
                // markRollback runs before the rethrow so that the enclosing transaction does not
                // commit the event dates or history already changed in this block.
                txHandle.markRollback();
                throw e;
            }
        }
        // The flag is set only when the try-with-resources block exits normally.
        isSuccess = true;
        return isSuccess;
    }

    /**
     * Builds the relation-file data from a bill row that must carry the personid, empid and org.id
     * aliases. It then runs the quit operation on that file and terminates the employee's relation
     * file on the day before effectDate. It is called from both the effect path and the sync path.
     */
    public void syncERFileInfo(DynamicObject bill, Long employeeId, Long eventId, Date effectDate){
        DynamicObject erFileDy = ERFileHelper.getQuitERFileInfo(bill);
        if (null == erFileDy){
            // A null result means the bill could not be mapped to a relation file. Throwing here
            // rolls back the caller's transaction when there is one.
            throw new KDBizException(ResManager.loadKDString("生成员工关系管理档案出错","QuitDataOperationService_0","hr-hers-business", new Object[0]));
        }
        // 失效日期 生效日期-1
        Date endDate = HRDateTimeUtils.getBeforeDay(effectDate);
        // The quit or retire operation runs before termination, and both calls are keyed by the
        // same event id.
        ERManFileService.getInstance().quitOrRetireOp(erFileDy, eventId);
        ERManFileService.getInstance().terminalERManFile(null, employeeId, null, eventId, endDate);
    }

    /**
     * 根据办理单id生成离职人员档案
     *
     * @param billId 办理单id
     * @param employeeId 员工id
     */
    private void addQuitFile(long billId, long employeeId){
        // 离职人员档案
        DynamicObject quitFile = new DynamicObject(MetadataServiceHelper.getDataEntityType(
                "hers_quitfile"));
        // The bill is loaded with all its fields because the quit file copies many of them,
        // including nested values such as bjob.jobscm and quittype.group.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quittransactionbill");
        DynamicObject quitTransBill = helper.queryOne(billId);
        // A missing bill is reported before any record is saved, so a failure here leaves no
        // partial quit file behind.
        if (quitTransBill == null) {
            logger.error("办理单不存在");
            throw new KDBizException(ResManager.loadKDString("办理单不存在","QuitDataOperationService_1","hr-hers-business", new Object[0]));
        }
        // 离职办理单
        quitFile.set("quitbill", billId);
        // 离职申请
        quitFile.set("quitapply", quitTransBill.get("apply"));
        // 离职办理单编号
        quitFile.set("quitbillnumber", quitTransBill.get("billno"));
        // 离职申请单编号
        HRBaseServiceHelper quitApplyHelper = new HRBaseServiceHelper("hers_quitapplybill");
        // Only the apply bill's number is needed, so it is read with queryOriginalOne using the
        // apply value stored on the transaction bill.
        DynamicObject quitApplyDy = quitApplyHelper.queryOriginalOne("billno", quitTransBill.get("apply"));
        quitFile.set("quitapplynumber", quitApplyDy.getString("billno"));
        // 人员信息
        Date quitDate = quitTransBill.getDate("effectdate");
        // setPerMsg also writes entservicelen, taken from the person property table. Calling it
        // first lets the service length computed below overwrite that value when both dates are
        // known.
        setPerMsg(quitFile, employeeId, quitDate);
        // 自然人
        Long personId = quitTransBill.getLong("person.id");
        quitFile.set("person", personId);
        // 员工生效日期
        quitFile.set("effectdate", quitTransBill.get("effectdate"));
        // 职位
        quitFile.set("job", quitTransBill.get("bjob"));
        // 职类
        quitFile.set("jobscm", quitTransBill.get("bjob.jobscm"));
        // 人员所属组织
        quitFile.set("adminorg", quitTransBill.get("badminorg"));
        // 所属公司
        quitFile.set("company", quitTransBill.get("bcompany"));
        // 岗位
        quitFile.set("position", quitTransBill.get("bposition"));
        // 实际最后工作日
        quitFile.set("lastworkdate", quitTransBill.get("actuallastworkdate"));
        // 入职日期
        Date entryDate = quitTransBill.getDate("entrydate");
        quitFile.set("entrydate",entryDate);
        // The service length is computed from the entry date to the quit effect date only when
        // both are present. Otherwise the value that setPerMsg read stays in place.
        if(entryDate != null && quitDate != null){
            quitFile.set("entservicelen", CalculateAgeUtil.getServiceLength(entryDate, quitDate));
        }
        // 入职员工组日期
        quitFile.set("entrygroupdate", quitTransBill.get("entrydate"));
        // 业务主键
        quitFile.set("employee", quitTransBill.get("aemployee"));
        // 启用状态
        quitFile.set("enable", "1");
        // 是否有补偿
        quitFile.set("iscompensation", quitTransBill.get("iscompensation"));
        // 是否有协议书
        quitFile.set("isprotocol", quitTransBill.get("isprotocol"));
        // 离职类型
        quitFile.set("quittype", quitTransBill.get("quittype"));
        //离职类型类别
        quitFile.set("quittypegroup",quitTransBill.get("quittype.group"));
        // 离职人员标签
        quitFile.set("quitpertag", quitTransBill.get("quitentryofpertag"));
        // 离职补偿描述
        quitFile.set("compensationdesc", quitTransBill.get("compensationdesc"));
        // 离职代理描述
        quitFile.set("agencydesc", quitTransBill.get("agencydesc"));
        // 离职协议书描述
        quitFile.set("protocoldesc", quitTransBill.get("protocoldesc"));
        // 离职其他描述
        quitFile.set("quitreasondesc", quitTransBill.get("quitreasondesc"));
        // 离职方向
        quitFile.set("quitdirection", quitTransBill.get("quitdirection"));
        // 离职原因
        quitFile.set("quitreason", quitTransBill.get("quitreason"));
        //备注
        quitFile.set("comment",quitTransBill.get("comment"));
        //获取联系方式对象、证件信息对象，然后持久化
        //人员信息子页签（离职人员联系方式）
        HRBaseServiceHelper contactHelper = new HRBaseServiceHelper("hers_percontact");
        // The same person filter serves both the contact query and the credential query, since
        // both tables are keyed by person.
        QFilter filter = new QFilter("person", QCP.equals, quitTransBill.get("person.id"));
        // Only the columns that fillContact copies are selected, plus person. A person with
        // several contact rows yields just the one that queryOne returns.
        DynamicObject contact = contactHelper.queryOne("phone,person,description,otherphone,peremail,busemail,"
                        + "workphone,livecityid,liveproviceid,livecountryid,e1phone,"
                        + "e2phone,wechat,qq,blog,facebook,whatsapp,skype,linkin,twitter,google,yunzhijia,fax"
                        + ",homeaddress,e1name,liveaddress,sysname,telephone,postcode,e1relation,e2relation,e2name"
                , new QFilter[]{filter});
        // Quitting requires an existing contact record. Without one, the method throws before
        // anything has been saved.
        if(contact==null) {
            logger.error("该人员不存在联系方式");
            throw new KDBizException(ResManager.loadKDString("该人员不存在联系方式","QuitDataOperationService_3","hr-hers-business", new Object[0]));
        }
        // 离职人员联系方式dy
        DynamicObject quitFileContact = fillContact(contact);
        // 离职人员证件信息
        HRBaseServiceHelper creHelper = new HRBaseServiceHelper("hers_percre");
        // Every credential row of the person is loaded, and each one becomes its own quit-file
        // credential.
        DynamicObject[] cres = creHelper.query(
                "description,person,issingle,credentialstype,number,percardname,"
                        + "ismajor,issuedate,expirationdate,isnofixedterm,countrycode,"
                        + "region,idcardaddress,birthplace,issuingauthority"
                , new QFilter[]{filter});
        // At least one credential is required. The check comes before the save, so the whole
        // operation fails and nothing is written.
        if (cres==null||cres.length==0) {
            logger.error("该人员不存在证件信息");
            throw new KDBizException(ResManager.loadKDString("该人员不存在证件信息","QuitDataOperationService_4","hr-hers-business", new Object[0]));
        }
        // 离职人员证件信息dy
        DynamicObject[] quitFileCres = fillCres(cres);
        //保存离职人员档案并获得id
        HRBaseServiceHelper quitFIleHelper = new HRBaseServiceHelper("hers_quittransactionbill");
        // The quit file is saved first because its generated id must be written into the contact
        // and credential records before they are saved.
        DynamicObject addedQuitFile = (DynamicObject)quitFIleHelper.saveOne(quitFile);
        //持久化离职人员联系方式
        quitFileContact.set("quitfile", addedQuitFile.get("id"));
        // The copied contact is stored with the new quit file's id in its quitfile field.
        contactHelper.saveOne(quitFileContact);
        //持久化离职人员证件信息
        for(DynamicObject quitFileCre:quitFileCres) {
            // Every copied credential receives the same quit file id before the single batch save
            // below.
            quitFileCre.set("quitfile", addedQuitFile.get("id"));
        }
        creHelper.save(quitFileCres);

        // 人员变更记录
        Map<String, Object> chgMap = new HashMap<>(16);
        // 人员所属组织
        chgMap.put("badminorg", quitTransBill.get("badminorg"));
        // 人员主键
        chgMap.put("aemployee", quitTransBill.get("aemployee"));
        // 变更日期
        chgMap.put("effectdate", quitTransBill.get("effectdate"));
        // 自然人
        chgMap.put("person", personId);
        // 记录人员所属组织任职变更历史
        ChgOrgHelper.getInstance().generateAndEffectChgOrg(chgMap);
    }

    /**
     * 设置离职人员档案个人信息
     * @param quitFile 离职档案
     * @param employeeId 人员ID
     * @param quitdate 离职日期
     */
    private void setPerMsg(DynamicObject quitFile, long employeeId, Date quitdate){
        // The SQL reads the person's attributes as of the quit date. Job relation rows are joined
        // only when the quit date falls inside their start and system end dates, and the WHERE
        // clause applies the same window to the entry relation rows.
        String sql = "select prop.fgender gender,person.fnumber number,jobrel.fjoblevelid joblevel,jobrel.fjobgradeid jobgrade,"
            + "jobrel.fhrbuid hrbu,"
            + "entrel.FLABORRELSTATUSID laborstatus,prop.fentservicelen entservicelen,"
            + "prop.fnationalityid nationality,prop.fbirthday birthday, employee.fenterpriseid enterprise "
            + " from t_hrpi_person person "
            + "left join t_hrpi_employee employee on person.fid = employee.fpersonid " + "left join t_hrpi_pernontsprop prop on prop.fid = person.fid "
            + "left join t_hrpi_empentrel entrel on entrel.fpersonid = person.fid "
            + "left join t_hrpi_empjobrel jobrel on jobrel.fpersonid = person.fid " + " AND jobrel.FSTARTDATE <= ? AND jobrel.FSYSENDDATE >=? "
            + "LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = person.FID "
            + " left join t_haos_adminorg org on org.fid = rel.fadminorgid "
            + " where employee.fid = ? AND entrel.FSTARTDATE <= ? AND entrel.FSYSENDDATE >=? ";
        // Parameters bind to the placeholders in order: the two quit-date checks on jobrel, then
        // the employee id, then the two quit-date checks on entrel.
        HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql, new Object[]{quitdate,quitdate,employeeId,quitdate,quitdate}, new ResultSetHandler<Boolean>() {
            @Override 
            public Boolean handle(ResultSet rs) throws Exception {
                // Only the first row is read, and no ORDER BY is given. When no row matches, the
                // quit file keeps these fields unset, and the Boolean result is not used by the
                // caller.
                if(rs.next()){
                    String gender = rs.getString("gender");
                    quitFile.set("gender", gender);
                    String entservicelen = rs.getString("entservicelen");
                    quitFile.set("entservicelen", entservicelen);
                    String nationality = rs.getString("nationality");
                    quitFile.set("nationality", nationality);
                    String joblevel = rs.getString("joblevel");
                    quitFile.set("joblevel", joblevel);
                    String jobgrade = rs.getString("jobgrade");
                    quitFile.set("jobgrade", jobgrade);
                    String hrbu = rs.getString("hrbu");
                    quitFile.set("jobhrbu", hrbu);
                    Date birthday = rs.getDate("birthday");
                    if(birthday != null){
                        // Age is computed from the birthday only when one is stored; otherwise
                        // personage is left unset.
                        int age = CalculateAgeUtil.getAgeByBirth(birthday);
                        quitFile.set("personage", age);
                    }
                    // The labor status id is compared as a string with the constant's text. A
                    // matching status marks the quit as a probation-period quit, and a different
                    // or null status stores false.
                    if (HERSQuitConstants.LABORRELSTATUS_EXAMINE.toString()
                        .equals(rs.getString("laborstatus"))) {
                        quitFile.set("isperiodquit", true);
                    } else {
                        quitFile.set("isperiodquit", false);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Creates a new hers_quitfilecontact from the person's contact row, one field at a time. The
     * live city, province and country ids are copied into fields without the id suffix, and the
     * last group of fields is copied as strings.
     */
    private DynamicObject fillContact(DynamicObject contact) {
        DynamicObject quitFileContact = new DynamicObject(
                MetadataServiceHelper.getDataEntityType("hers_quitfilecontact"));
        quitFileContact.set("person", contact.get("person"));
        quitFileContact.set("description", contact.get("description"));
        quitFileContact.set("phone", contact.get("phone"));
        quitFileContact.set("otherphone", contact.get("otherphone"));
        quitFileContact.set("peremail", contact.get("peremail"));
        quitFileContact.set("busemail", contact.get("busemail"));
        quitFileContact.set("workphone", contact.get("workphone"));
        quitFileContact.set("livecity", contact.get("livecityid"));
        quitFileContact.set("liveprovice", contact.get("liveproviceid"));
        quitFileContact.set("livecountry", contact.get("livecountryid"));
        quitFileContact.set("e1phone", contact.get("e1phone"));
        quitFileContact.set("e2phone", contact.get("e2phone"));
        quitFileContact.set("wechat", contact.get("wechat"));
        quitFileContact.set("qq", contact.get("qq"));
        quitFileContact.set("blog", contact.get("blog"));
        quitFileContact.set("facebook", contact.get("facebook"));
        quitFileContact.set("whatsapp", contact.get("whatsapp"));
        quitFileContact.set("skype", contact.get("skype"));
        quitFileContact.set("linkin", contact.get("linkin"));
        quitFileContact.set("twitter", contact.get("twitter"));
        quitFileContact.set("google", contact.get("google"));
        quitFileContact.set("yunzhijia", contact.get("yunzhijia"));
        quitFileContact.set("fax", contact.get("fax"));
        quitFileContact.set("homeaddress", contact.getString("homeaddress"));
        quitFileContact.set("e1name", contact.getString("e1name"));
        quitFileContact.set("liveaddress", contact.getString("liveaddress"));
        quitFileContact.set("sysname", contact.getString("sysname"));
        quitFileContact.set("telephone", contact.getString("telephone"));
        quitFileContact.set("postcode", contact.getString("postcode"));
        quitFileContact.set("e1relation", contact.getString("e1relation"));
        quitFileContact.set("e2relation", contact.getString("e2relation"));
        quitFileContact.set("e2name", contact.getString("e2name"));
        return quitFileContact;
    }

    /**
     * Builds one hers_quitfilepercre per source credential, at the same index. An empty input
     * therefore gives an empty array, but addQuitFile rejects that case before calling this
     * method.
     */
    private DynamicObject[] fillCres(DynamicObject[] cres) {
        DynamicObject[] quitFileCres = new DynamicObject[cres.length];
        for (int i = 0; i < quitFileCres.length; i++) {
            quitFileCres[i] = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hers_quitfilepercre"));
            quitFileCres[i].set("description", cres[i].getString("description"));
            quitFileCres[i].set("person", cres[i].get("person"));
            quitFileCres[i].set("issingle", cres[i].get("issingle"));
            quitFileCres[i].set("credentialstype", cres[i].get("credentialstype"));
            quitFileCres[i].set("number", cres[i].get("number"));
            quitFileCres[i].set("percardname", cres[i].get("percardname"));
            quitFileCres[i].set("ismajor", cres[i].get("ismajor"));
            quitFileCres[i].set("issuedate", cres[i].get("issuedate"));
            quitFileCres[i].set("expirationdate", cres[i].get("expirationdate"));
            quitFileCres[i].set("isnofixedterm", cres[i].get("isnofixedterm"));
            quitFileCres[i].set("countrycode", cres[i].get("countrycode"));
            quitFileCres[i].set("region", cres[i].getString("region"));
            quitFileCres[i].set("issuingauthority", cres[i].getString("issuingauthority"));
        }
        return quitFileCres;
    }

    /**
     * 离职办理时 根据办理单id作废自然人的人员信息
     * @param tranId 办理单id
     */
    public void disCardPersonFileByTranId(Long tranId) {
        // Discards the person data linked to a transaction bill by resolving the chain from bill
        // to apply id to quit event.
        logger.error("***************************enter disCardPersonFileByTranId method***************************");
        // Null or zero ids return before any query runs.
        if(tranId == null || tranId == 0){
            return;
        }
        //根据办理单id先查出对应申请单id，再由申请单id查出对应事件id
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quittransactionbill");
        // Only the apply field is needed to find the event, so nothing else is loaded.
        DynamicObject tranDy = helper.queryOriginalOne(
            "apply", tranId);
        long applyId = tranDy.getLong("apply");
        // The event id obtained here is passed straight to the discard call below without a zero
        // check.
        long eventId = PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", applyId);

        //作废信息
        disCardPersonFileByEvent( eventId);
        logger.error("***************************end disCardPersonFileByTranId method***************************");
    }

    /**
     * Works like disCardPersonFileByTranId but starts from the apply id, so the transaction bill
     * lookup is skipped.
     */
    public void disCardPersonFileByApplyId(Long applyId) {
        logger.error("***************************enter disCardPersonFileByApplyId method***************************");
        if(applyId == null || applyId == 0){
            return;
        }
        // The apply id is itself the event's source bill, so a single lookup gives the event.
        long eventId = PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", applyId);
        //作废信息
        disCardPersonFileByEvent( eventId);
        logger.error("***************************end disCardPersonFileByApplyId method***************************");

    }
    /**
     * 通过离职事件id作废自然人的人员信息
     * @param eventId 离职事件
     */
    private void disCardPersonFileByEvent(Long eventId) {
        logger.error("##################################enter discardHisForQuit method###############################################");
        // All the discarding of history for the event is delegated to PersonnelChangeService; this
        // wrapper only adds the log lines around it.
        PersonnelChangeService.getInstance().discardHisForQuit(eventId);
        logger.error("##################################end discardHisForQuit method###############################################");
    }
    /**
     * 通过离职办理单id批量作废自然人的人员信息
     * @param tranIds 离职办理单id数组
     */
    public void disCardPersonFileBatch(Long[] tranIds) {
        // Null or empty input, or bills with no quit event, leave all data unchanged.
        if (tranIds == null || tranIds.length < 1) {
            return;
        }

        // getEventIds maps transaction bills to their apply bills and then to events of any
        // status. It returns null when nothing matches.
        Long[] eventIds = getEventIds(tranIds);
        if (eventIds == null || eventIds.length < 1) {
            return;
        }
        //作废信息：每个事件如 disCardPersonFileByEvent 作废七个实体的版本和事件；然后变更记录置为 -1
        for (Long eventId : eventIds) {
            disCardPersonFileByEvent(eventId);
        }
        // "-1" is the same value that the detail discard below writes into datastatus for voided
        // rows.
        updatePersonFileRecordBatch(eventIds, "-1");
    }

    /**
     * Voids every history row of entityName whose ce is one of the given events. It sets
     * datastatus to "-1", copies ce into de, and stamps dedt with the current time.
     */
    private void disCardPersonFileDetailBatch(Long[] eventIds, String entityName) {
        if (eventIds == null || eventIds.length < 1) {
            return;
        }

        HRBaseServiceHelper help = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", QCP.in, eventIds);
        QFilter[] filters = {filter};
        // Only the columns that are changed, plus id and ce, are loaded, and these partial objects
        // are then written back by update.
        DynamicObject[] hisDys = help.query("id,datastatus,de,ce,dedt", filters);

        if (hisDys == null || hisDys.length < 1) {
            return;
        }

        // One timestamp is taken for the whole batch, so every voided row shows the same dedt.
        Date now = new Date();

        for (DynamicObject dy : hisDys) {
            Long ceId = dy.getLong("ce");
            dy.set("datastatus", "-1");//作废
            dy.set("de", ceId);
            dy.set("dedt", now);
        }

        help.update(hisDys);
    }

    /***
     * 数据生效，修改员工数据历史表数据。
     * @param eventId
     */
    public void effectPersonFile(long eventId) {
        // Thin wrapper that makes the event's history effective, without the date changes, quit
        // file or role steps of effectPersonFileByBillId.
        logger.info("******员工档案数据生效开始");
        PersonnelChangeService.getInstance().effectHisForQuit(eventId);
        logger.info("******员工档案数据生效结束");
    }

    /***
     * scheme中配置的同步任务接口execute方法中调用
     *
     * @param dys
     */
    public void syncData(DynamicObject[] dys) {
        if (dys == null || dys.length < 1) {
            return;
        }

        // The transfer reason is read once from the application cache under "applytotrans" and
        // stamped on every input object, even on inputs skipped later for lacking an id.
        Object reason = HRAppCache.get("hers").get("applytotrans", Object.class);
        for (DynamicObject dy : dys) {
            Long id = dy.getLong("id");
            dy.set("totransreason", reason);
            // Inputs without an id are logged and skipped, and processing goes on with the next
            // entry.
            if (id == null || id == 0) {
                logger.error("*****离职办理单据同步失败1！");
                continue;
            }

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_quitapplybill");
            QFilter filter = new QFilter("id", QCP.equals, id);
            QFilter[] filters = new QFilter[] {filter};
            // The full apply bill is loaded because its entries and type are read below. Only the
            // first match is used.
            DynamicObject[] applyDys = hrBaseServiceHelper.loadDynamicObjectArray(filters);
            if (applyDys == null || applyDys.length < 1) {
                logger.error("*****离职办理单据同步失败2！");
                continue;
            }

            DynamicObject applyDy = applyDys[0];
            String quitType = applyDy.getString("applytype");
            //非线下离职 切换状态为已转办理
            if (!"3".equals(quitType)) {
                applyDy.set("quitstatus", "2"); // 2:已转办理
                hrBaseServiceHelper.update(new DynamicObject[] {applyDy});
            }

            // The new transaction bill is built from the apply bill and saved. It is returned so
            // its id and person can be used for collaborators and the quit file.
            DynamicObject transactDy = syncQuitTransationBill(applyDys);
            //非线下离职 同步联系人
            if (!"3".equals(quitType)) {
                // Collaborators are synced only for applytype values other than "3", which matches
                // the status change above.
                syncQuitColla(applyDys, transactDy);
            }

            if (transactDy == null) {
                logger.error("*****离职办理单据同步失败:【离职办理数据为空】！");
                throw new KDBizException(ResManager.loadKDString("*****离职办理单据同步失败:【离职办理数据为空】！","QuitDataOperationService_5","hr-hers-business", new Object[0]));
            }

            Long billId = transactDy.getLong("id");
            if (billId == null || billId == 0) {
                // A zero bill id returns from the whole method, so any later entries in dys are
                // left unprocessed.
                return;
            }

            // quitstatus and bemployee were copied from the apply bill through mainIncludePro when
            // the transaction bill was built.
            String quitStatus = transactDy.getString("quitstatus");
            long empId = transactDy.getLong("bemployee");
            // 生成离职人员档案
            if ("3".equals(quitType) && "4".equals(quitStatus) && empId != 0) {
                Long employeeId = empId;
                // The same three quit types are excluded here as in effectPersonFileByBillId.
                long quitTypeId = applyDy.getDynamicObject("prequittype").getLong("id");
                //非实习、劳务派遣、返聘才生成离职人员档案
                if (102010L != quitTypeId && QUITTYPE_LABDISPACH != quitTypeId && QUITTYPE_REHIRE
                        != quitTypeId) {
                    addQuitFile(billId, employeeId);
                }
                logger.error("**************失效工作角色---->QuitDataOperationService.syncData(DynamicObject[])");
                Date effectDate = transactDy.getDate("effectdate");
                // As on the effect path, work roles end on the day before the effect date.
                Date endDate = HRDateTimeUtils.getBeforeDay(effectDate);
                SyncWorkRolesService.syncDisableWorkRole(employeeId, null, "employee", endDate);

                //查询办理单
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quittransactionbill");
                // 自然人、员工、组织、生效日期
                String property = "person.id personid,aemployee.id empid,org.id,effectdate effectdate";
                // The bill is read again with the personid, empid and org.id aliases that
                // syncERFileInfo expects, since transactDy does not carry them.
                DynamicObject tranDy = helper.queryOriginalOne(
                    property, billId);
                // The event is found through the apply id, which is the event's source bill.
                long eventId = PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", id);
                //同步生成员工关系管理档案
                syncERFileInfo(tranDy, employeeId, eventId, effectDate);
            }
        }
    }

    /***
     * scheme中配置的同步任务接口execute方法中调用 同步自然人时序日志
     *
     * @param dys
     */
    public void syncPersonFileData(DynamicObject[] dys) {
        // Inputs that already have a quit event in status 0 from the apply entity are treated
        // as resubmissions and updated. All others get new history through addNewHisForQuit.
        DynamicObjectCollection billsResubmit = new DynamicObjectCollection();
        // Collects every input id so one query can find which inputs already have an open event.
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            billIds.add(dy.getLong("id"));
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitbillevent");
        // 实体，状态，来源单据
        QFilter entityFilter = new QFilter(SOURCE_ENTITY, QCP.equals, "hers_quitapplybill");
        List<String> eventStatus = new ArrayList<>(2);
        // Only events in status "0" count. Inputs whose events are in any other status are treated
        // as new submissions.
        eventStatus.add("0");
        QFilter statusFilter = new QFilter("status", QCP.in, eventStatus);
        QFilter billFilter = new QFilter(SOURCE_BILL, QCP.in, billIds);
        DynamicObject[] eventDys =
                serviceHelper.query("id,sourcebill", new QFilter[] {entityFilter, statusFilter, billFilter});

        // List.contains is a linear search, so the matching cost grows with the number of inputs
        // times the number of events.
        List<Long> eventBills = new ArrayList<>(eventDys.length);
        for (DynamicObject eventDy : eventDys) {
            eventBills.add(eventDy.getLong(SOURCE_BILL));
        }

        for (DynamicObject dy : dys) {
            Long pkId = dy.getLong("id");
            // An input with an open event is added to the resubmit set. Every other input gets new
            // history right away.
            if (eventBills.contains(pkId)) {
                billsResubmit.add(dy);
            } else {
                PersonnelChangeService.getInstance().addNewHisForQuit(dy);
            }
        }

        // All resubmitted bills are updated in one batch, after every new-history call has
        // finished.
        if (billsResubmit.size() > 0) {
            updatePersonFileBatchGetEvent(billsResubmit);
        }
    }

    /**
     * 查询已有离职事件后批量更新人员档案数据
     *
     * @param billsToUpdate
     */
    public void updatePersonFileBatchGetEvent(DynamicObjectCollection billsToUpdate) {
        // Looks up the open ("0") events of the given apply bills, newest first, and passes them
        // on to updatePersonFileBatch.
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : billsToUpdate) {
            billIds.add(bill.getLong("id"));
        }

        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_quitbillevent");
        DynamicObject[] events =
                getEventsByBills(billIds, "0", eventHelper, "hers_quitapplybill");
        this.updatePersonFileBatch(billsToUpdate, events);
    }

    /**
     * 按离职事件批量更新人员档案数据
     *
     * @param billsToUpdate
     */
    public void updatePersonFileBatch(DynamicObjectCollection billsToUpdate, DynamicObject[] events) {
        // Loads the history rows for all events in one pass, then goes through the bills. For each
        // one it shifts the event's dates, ends or creates the entry-relation history, and builds
        // a change record. The relation updates and change records are written in two batch calls
        // at the end.
        List<Long> eventIds = new ArrayList<>(10);
        // Maps each source bill id to its event, so the bill loop can find its event without
        // another query.
        Map<Long, DynamicObject> billEventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            // If a bill has several events, the first entry in the array is kept. With the
            // createtime-descending order from getEventsByBills, the newest event is the one kept.
            billEventMap.putIfAbsent(event.getLong("sourcebill"), event);
        }

        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(10);
        HRBaseServiceHelper empJobRelHisServiceHelper = new HRBaseServiceHelper("hers_empjobrelhis");
        HRBaseServiceHelper empEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empentrelhis");

        // Entry-relation history is limited to the batch's events, to rows where isnewbo is "0",
        // and to scheduled-effect rows.
        QFilter empEntRelHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, "0");
        empEntRelHisDyFilter.and(boFilter);
        empEntRelHisDyFilter.and(HRHistoryHelper.getScheduleEffectHisFilter());
        DynamicObject[] empEntRels =
                empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[] {empEntRelHisDyFilter});
        Map<Long, DynamicObject> empEntRelsMap = new HashMap<>(16);
        if (empEntRels != null) {
            for (DynamicObject empEntRel : empEntRels) {
                // Rows are keyed by employee id, so when one employee has several matching rows,
                // the last one loaded wins.
                empEntRelsMap.put(empEntRel.getLong("employee.id"), empEntRel);
            }
        }

        // Job-relation rows are keyed by event id and used only to test whether an event touched
        // that entity.
        QFilter empJobRelHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        DynamicObject[] empJobRels =
                empJobRelHisServiceHelper.loadDynamicObjectArray(new QFilter[] {empJobRelHisDyFilter});
        Map<Long, DynamicObject> empJobRelsMap = new HashMap<>(16);
        if (empJobRels != null) {
            for (DynamicObject empJobRel : empJobRels) {
                empJobRelsMap.put(empJobRel.getLong("ce"), empJobRel);
            }
        }

        DynamicObjectCollection empEntRelDatas = new DynamicObjectCollection();

        for (DynamicObject billDy : billsToUpdate) {
            long billId = billDy.getLong("id");
            // Each bill is expected to have an event in billEventMap, which is filled from the
            // events passed in.
            DynamicObject event = billEventMap.get(billId);
            long eventId = event.getLong("id");
            String billNo = billDy.getString("billno");
            long quitTypeId = 0;
            // The quit type is read only when the bill's entity defines prequittype. Otherwise it
            // stays 0 and the bill takes the non-labor-dispatch branches.
            if (billDy.getDataEntityType().getProperties().containsKey("prequittype")) {
                quitTypeId = HRDyObjectPropUtil
                    .getId(billDy.getDynamicObject("prequittype"));
            }

            // The employee id is needed to look up the entry relation loaded for this bill.
            long bEmployeeId = billDy.getLong("bemployee.id");
            long personId = billDy.getLong("person.id");

            // 离职,生效日期
            Date effectDate = billDy.getDate("expectquitdate");
            //实际最后工作日
            Date lastWorkDate = billDy.getDate("lastworkdate");

            // 修改离职事件中的生效日期
            changeService.modifyEffectDateForQuit(eventId, lastWorkDate, effectDate);

            // 变更涉及的历史实体
            List<String> changeEntityList = new ArrayList<>(15);
            // Seven history entities are always listed as changed by a quit, and hers_empjobrelhis
            // is added only when this event has a job-relation row.
            changeEntityList.add("hers_employeehis");
            changeEntityList.add("hers_empnonentrelhis");
            changeEntityList.add("hers_cmpemphis");
            changeEntityList.add("hers_depemphis");
            changeEntityList.add("hers_empentrelhis");
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");
            if (empJobRelsMap.get(eventId) != null) {
                changeEntityList.add("hers_empjobrelhis");
            }

            // 修改离职事件的劳动关系状态
            DynamicObject empEntRel = empEntRelsMap.get(bEmployeeId);
            if (empEntRel != null) {
                // 此副本在改写离职日期前加载，保存前同样改写日期，免得还原
                EmpEntRelService.getInstance().setEndDate(empEntRel, lastWorkDate, effectDate);
                // A labor-dispatch quit writes fixed status and type ids into the relation.
                if (QUITTYPE_LABDISPACH == quitTypeId) {
                    empEntRel.set("laborrelstatus", 30103010L);
                    empEntRel.set("laborreltype", 103020L);
                } else {
                    // For other quit types, the status and type are copied from the one
                    // entry-relation version that is in effect with businessstatus "1".
                    QFilter effectHisFilter = new QFilter("employee", QCP.equals, bEmployeeId);
                    effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
                    QFilter bizFilter = new QFilter("businessstatus", QCP.equals, "1");
                    effectHisFilter.and(bizFilter);
                    DynamicObject[] oldEffectHisDys =
                            empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[] {effectHisFilter});
                    // Having no effective version, or more than one, throws and aborts the batch
                    // before the batch updates at the end have run.
                    if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5",
                                        "hr-hers-business", new Object[] {}));
                    } else if (oldEffectHisDys.length > 1) {
                        throw new KDBizException(
                                ResManager.loadKDString("存在多条生效中的职业信息版本！", "EmpEntRelService_6",
                                        "hr-hers-business", new Object[] {}));
                    }

                    empEntRel.set("laborrelstatus", oldEffectHisDys[0].get("laborrelstatus"));
                    empEntRel.set("laborreltype", oldEffectHisDys[0].get("laborreltype"));
                }
                // The changed relation is collected and saved with the others after the loop.
                empEntRelDatas.add(empEntRel);
            } else {
                // When no scheduled relation exists, a new ended history row is created at once.
                // The labor-dispatch call also passes the quit type.
                if (QUITTYPE_LABDISPACH == quitTypeId) {
                    EmpEntRelService.getInstance().addNewEndEmpEntRelDataHis(bEmployeeId, lastWorkDate,
                            effectDate, eventId, quitTypeId);
                } else {
                    EmpEntRelService.getInstance().addNewEndEmpEntRelDataHis(bEmployeeId, lastWorkDate,
                            effectDate, eventId);
                }
            }

            // Builds the change record for this bill under the "pchgcls_quit" class, listing the
            // entities in changeEntityList.
            Map<String, Object> fileChgMap = changeService.getFileChangeMap(billNo, eventId,
                    changeEntityList, personId, billId, "hers_quitapplybill",
                    "hers_quitbillevent", "pchgcls_quit");
            fileChgRedList.add(fileChgMap);
        }

        // 批量更新劳动关系历史数据
        if (!empEntRelDatas.isEmpty()) {
            // The batch update is skipped when no bill had an existing relation row.
            EmpEntRelService.getInstance().batchUpdateHis(empEntRelDatas);
        }

        // 批量修改变更记录表
        changeService.batchUpdateChangeRecord(fileChgRedList, eventIds);
    }

    /**
     * 根据离职事件ids批量更新人员信息变化记录的数据状态
     */
    private void updatePersonFileRecordBatch(Long[] eventIds, String dataStatus) {
        // Sets datastatus on every hers_filechgred row tied to the given events. An empty or null
        // list, or no matching rows, causes no update.
        if (eventIds == null || eventIds.length < 1) {
            return;
        }

        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_filechgred");
        QFilter filter = new QFilter("event", QCP.in, eventIds);
        QFilter[] filters = {filter};
        DynamicObject[] personFiles = help.query("id,datastatus", filters);
        if (personFiles == null || personFiles.length < 1) {
            return;
        }

        for (DynamicObject dy : personFiles) {
            dy.set("datastatus", dataStatus);
        }
        help.update(personFiles);
    }

    /**
     * 根据办理单id获取离职事件ids
     *
     * @return
     */
    public Long[] getEventIds(Long[] billIds) {
        // Returns null, never an empty array, when there is no input or no event. Callers must
        // check for null.
        Long[] events = null;
        if (billIds == null || billIds.length < 1) {
            return null;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitbillevent");
        QFilter entityFilter = new QFilter(SOURCE_ENTITY, QCP.equals, "hers_quitapplybill"); // 实体
        // 离职事件的来源单据为办理单对应的申请单
        DynamicObject[] tranDys = new HRBaseServiceHelper("hers_quittransactionbill").queryOriginalArray("apply",
                new QFilter[] {new QFilter("id", QCP.in, billIds)});
        // Events record the apply bill as their source, so the transaction bills' apply ids form
        // the IN list. Bills that are not found add nothing to that list.
        QFilter billFilter = new QFilter(SOURCE_BILL, QCP.in, Arrays.stream(tranDys).map(dy -> dy.getLong("apply")).toArray());
        // No status filter is applied, so events in every status are returned.
        DynamicObject[] eventDys = serviceHelper.query(new QFilter[] {entityFilter, billFilter});
        if (eventDys == null || eventDys.length < 1) {
            return null;
        }

        // Copies the event ids in query order into an array sized to match.
        events = new Long[eventDys.length];
        int i = 0;
        for (DynamicObject dy : eventDys) {
            events[i] = dy.getLong("id");
            i++;
        }

        return events;
    }

    /**
     * 离职工作联系人同步
     * 
     * @param applyDys
     */
    private void syncQuitColla(DynamicObject[] applyDys, DynamicObject transactDy) {
        // Saves one hers_quitcolla row for each filled-in collaborator entry of the apply bill,
        // linked to the new transaction bill and its person. Missing apply data throws; having no
        // usable entries only logs and returns.
        if (applyDys == null || applyDys.length < 1) {
            logger.error("*****离职办理单据同步协作人信息失败1！");
            throw new KDBizException(ResManager.loadKDString("离职办理单据同步协作人信息失败！","QuitDataOperationService_7","hr-hers-business", new Object[0]));
        }
        DynamicObject applyDy = applyDys[0];
        Long orgId = applyDy.getLong("org.id");
        Long personId = transactDy.getLong("person");
        Long entryId = transactDy.getLong("id");
        List<DynamicObject> quitCollaList = new ArrayList<>(10);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_quitcolla");
        DynamicObjectCollection applySubEntryDyColl = applyDy.getDynamicObjectCollection("quitapplysubentry");
        if (applySubEntryDyColl == null || applySubEntryDyColl.size() < 1) {
            logger.info("*****离职申请单据无协作人信息！");
            // A missing entry collection is replaced with an empty one, so the loop is skipped and
            // the method returns at the empty-list check.
            applySubEntryDyColl = new DynamicObjectCollection();
        }

        for (DynamicObject subEntry : applySubEntryDyColl) {
            String linkStatus = subEntry.getString("sublinkstatus");
            //未填写的离职协作联系人不进行管理
            if("0".equals(linkStatus)) {
                continue;
            }

            DynamicObject collaboratorDy = hrBaseServiceHelper.generateEmptyDynamicObject();

            collaboratorDy.set("person", personId);
            // The start date is today's date with the time cut off.
            collaboratorDy.set("startdate", HRDateTimeUtils.truncateDate(new Date()));
            collaboratorDy.set("transactor", subEntry.get("sublinktransactor_id"));
            collaboratorDy.set("collalinkname", subEntry.get("sublinkname"));
            collaboratorDy.set("quittransactentry", entryId);
            collaboratorDy.set("org", orgId);
            collaboratorDy.set("collastatus", "1");

            quitCollaList.add(collaboratorDy);
        }

        // When no entry qualified, nothing is saved, and the event is logged at error level.
        if (quitCollaList == null || quitCollaList.size() < 1) {
            logger.error("*****离职办理单据同步协作人信息失败2！");
            return;
        }

        // The list is copied into an array because save takes an array.
        DynamicObject[] quitCollaDys = new DynamicObject[quitCollaList.size()];
        int i = 0;
        for (DynamicObject dy : quitCollaList) {
            quitCollaDys[i] = dy;
            i++;
        }

        hrBaseServiceHelper.save(quitCollaDys);
    }

    /**
     * 同步离职办理实体数据
     * 
     * @param applyDys
     * @return
     */
    private DynamicObject syncQuitTransationBill(DynamicObject[] applyDys) {
        // Builds and saves a transaction bill from the first apply bill. It copies the fields in
        // mainIncludePro and adds the apply link, number, audit status, creator fields, applier
        // and apply date.
        if (applyDys == null || applyDys.length < 1) {
            logger.error("*****离职办理单据同步失败2！");
            throw new KDBizException(ResManager.loadKDString("离职申请单据信息丢失","QuitDataOperationService_8","hr-hers-business", new Object[0]));
        }

        // Only the first apply bill is used, matching the single-id query in syncData.
        DynamicObject applyDy = applyDys[0];
        String quitType = applyDy.getString("applytype");
        // 1、同步离职主实体信息
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_quittransactionbill");
        // 初始化离职办理实体数据对象
        DynamicObject transactDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        // 生成离职办理单编号
        Long orgId = applyDy.getLong("org.id");
        // The create time is set before the number rule is asked for a number for this object and
        // org id. setCreateField later replaces it with a newer time.
        transactDy.set("createtime", new Date());
        String transactNum = CodeRuleServiceHelper.getNumber("hers_quittransactionbill", transactDy,
                String.valueOf(orgId));
        // 复制离职申请数据
        copyEntityValue(applyDy, transactDy, mainIncludePro);
        // The apply link, the quit type and the barcode are set directly, outside the copy list.
        transactDy.set("apply", applyDy.getLong("id"));
        transactDy.set("prequittype", applyDy.get("prequittype"));
        transactDy.set("barcode", applyDy.getString("barcode"));
        //线下离职流程终止
        if("3".equals(quitType)){
            transactDy.set("auditstatus","C");
        }else{
            transactDy.set("auditstatus","A");
        }
        transactDy.set("billno", transactNum);
        setCreateField(transactDy);

        // 申请人(系统当前登入用户)
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        // Formatting and parsing back with "yyyy-MM-dd" drops the time of day. If parsing fails,
        // the full current timestamp is kept.
        String dateStr = HRDateTimeUtils.format(sysCurrentTime, "yyyy-MM-dd");
        try {
            sysCurrentTime = HRDateTimeUtils.parseDate(dateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }

        // 申请人
        transactDy.set("applier", userId);
        // 申请日期(系统当前时间-日期)
        transactDy.set("applydate", sysCurrentTime);
        // 保存实体信息
        hrBaseServiceHelper.saveOne(transactDy);
        return transactDy;
    }

    /**
     * 将源对象中指定字段的值复制到目标对象中存在的同名字段
     *
     * @param fromEntity
     * @param toEntity
     * @param includePros
     */
    private void copyEntityValue(DynamicObject fromEntity, DynamicObject toEntity,
            List<String> includePros) {
        // A null source or target entity copies nothing.
        if (fromEntity == null || toEntity == null) {
            return;
        }

        DataEntityPropertyCollection fromPros = fromEntity.getDataEntityType().getProperties();
        DataEntityPropertyCollection toPros = toEntity.getDataEntityType().getProperties();
        // Entity types without properties leave the target unchanged.
        if (fromPros == null || fromPros.size() < 1 || toPros == null || toPros.size() < 1) {
            return;
        }

        boolean includeFlag = false;
        // A null or empty include list leaves includeFlag false. Every property is then skipped
        // below, so nothing is copied.
        if (includePros != null && includePros.size() > 0) {
            includeFlag = true;
        }

        for (IDataEntityProperty pro : fromPros) {
            String proName = pro.getName();

            // Properties named multilanguagetext are always skipped, even when they appear in the
            // list.
            if ("multilanguagetext".equals(proName)) {
                continue;

            }

            if (!includeFlag || !includePros.contains(proName)) {
                continue;
            }

            Object value = fromEntity.get(proName);

            // Null values are skipped, so the target keeps whatever value it already had.
            if (value == null) {
                continue;
            }

            // data consist
            boolean toEntityExistPro = this.existProperty(toEntity, proName);
            if (toEntityExistPro && toPros.containsKey(proName)) {
                // Reference values are stored as their primary key, not as the loaded object.
                if (value instanceof DynamicObject) {
                    toEntity.set(proName, ((DynamicObject) value).getPkValue());
                } else if (value instanceof OrmLocaleValue) {
                    // A localized text is copied only when its value for the current locale is not
                    // empty. Otherwise the target's value is kept.
                    String valueStr = ((OrmLocaleValue) value).getLocaleValue();
                    if (HRStringUtils.isEmpty(valueStr)) {
                        continue;
                    }
                    toEntity.set(proName, value);
                } else {
                    toEntity.set(proName, value);
                }
            }
        }
    }

    /**
     * Returns false when the object, its type or its property collection is null. Otherwise it
     * reports whether the type defines the key.
     */
    private boolean existProperty(DynamicObject obj, String key) {
        boolean existProperty = false;
        if (obj != null && obj.getDataEntityType() != null
                && obj.getDataEntityType().getProperties() != null) {
            existProperty = obj.getDataEntityType().getProperties().containsKey(key);
        }

        return existProperty;
    }

    // 设置创建人、修改人及对应时间
    private void setCreateField(DynamicObject dy) {
        // Creator and modifier are both set to the current request user, with the same timestamp
        // for both times.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator", userId);// 创建人
        dy.set("createtime", sysCurrentTime);// 创建时间
        dy.set("modifier", userId);// 修改人
        dy.set("modifytime", sysCurrentTime);// 修改时间
    }

    /**
     * 根据来源单据id获取事件信息
     * 
     * @param billIds
     * @param status
     * @param serviceHelper
     * @param sourceEntityName
     * @return
     */
    public static DynamicObject[] getEventsByBills(List<Long> billIds, String status,
                                                   HRBaseServiceHelper serviceHelper, String sourceEntityName) {
        // 状态，来源单据，实体
        QFilter filter = new QFilter("status", QCP.equals, status);
        // Events must match the status, one of the source bills and the source entity, all
        // combined with AND.
        filter.and(new QFilter("sourcebill", QCP.in, billIds)); // 来源单据
        // The source entity filter keeps bills from other entities that happen to share an id from
        // matching.
        filter.and(new QFilter("sourceentity", QCP.equals, sourceEntityName)); // 实体

        // 排序
        DynamicObject[] eventDys = serviceHelper.query(
                "sourcebill,sourcebillentry,status,createtime", new QFilter[] {filter},
                "createtime desc");
        // Results come newest first by createtime, and updatePersonFileBatch relies on this order
        // to keep the latest event for each bill.
        return eventDys;
    }

}
