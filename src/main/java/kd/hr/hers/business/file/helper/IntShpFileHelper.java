/*
 * Creates and saves a quit application bill for an intern, moves the intern's employment and
 * internship records to matching history versions, and reads intern data for an Excel export and a
 * form header. generateQuitBill fills an empty bill from the person's current assignment, saves it
 * and reloads it by id. It then picks one of two paths by comparing the expected quit date with
 * the current time: add pending history versions, or save and effect them. Last, it writes the
 * quit status back to the bill and syncs it. The internship history steps look up the quit event
 * by the saved bill's id, so they only work after the save. The instance keeps no per-call state;
 * both SQL readers turn rows into maps through putValueToMap, driven by the static field-name
 * arrays.
 */
package kd.hr.hers.business.file.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.ZoneId;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hers.business.file.dataservice.person.factory.HersDataFactory;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;
import kd.hr.hers.business.quit.service.QuitDataOperationService;
import kd.hr.hers.common.constans.HERSChartDataConstans;

/**
 * 实习生档案工具类
 **/
public class IntShpFileHelper {
    /**
     * Single shared instance returned by getInstance; the only other fields are constant arrays,
     * so callers can share it.
     */
    private static final IntShpFileHelper intShpHelper = new IntShpFileHelper();
    /**
     * Column aliases read by putValueToMap for getExcelInfo; the order must match the SELECT list,
     * because putValueToMap reads each column's type by position (index i + 1).
     */
    private static final String[] EXCEL_FIELDS = {"PERSONID", "PERSONNAME", "MOBILE", "EMAIL", "COMPANYNAME",
            "ADMINORGNAME", "POSITIONNAME", "JOBNAME", "EFFECTDATE", "INTSHPSTARTDATE", "INTSHPENDDATE",
            "INTSHPSTATUS", "ISAGREEMENT", "EMPPOSID"};
    /**
     * Column aliases for getPersonBasicSql, in the same order as its SELECT list, for the same
     * positional type lookup in putValueToMap.
     */
    private static final String[] PERSONBASIC_FIELDS = {"PERSONNAME", "PERSONGENDER", "PERSONNUM", "PERSONHEADIMAGE",
            "JOBNAME", "POSITIONNAME", "CRETYPENAME", "CRENUMBER"};

    public static IntShpFileHelper getInstance() {
        return intShpHelper;
    }

    /**
     * dataMap must hold a Long under "person" and Dates under "expectquitdate" and "lastworkdate";
     * other types fail on the casts, and a null expected quit date fails at the first before()
     * check.
     */
    public void generateQuitBill(Map<String, Object> dataMap) {
        Long personId = (Long) dataMap.get("person");
        Date expectQuitDate = (Date) dataMap.get("expectquitdate");
        Date lastWorkDate = (Date) dataMap.get("lastworkdate");
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("hers_quitapplybill_view");
        DynamicObject billDy = billHelper.generateEmptyDynamicObject();
        //设置创建和修改信息
        setCreateField(billDy);
        setModifyField(billDy);
        //离职登记编号
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "LEA");
        billDy.set("barcode", barCode);
        //申请人
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //申请日期
        Date sysCurrentTime = new Date();
        //applier
        billDy.set("applier", userId);
        //applydate
        billDy.set("applydate", sysCurrentTime);
        //单据编号
        String applyNum = CodeRuleServiceHelper.getNumber("hers_quitapplybillintshp", billDy, null);
        billDy.set("billno", applyNum);
        //prequittype 预计离职类别102010
        billDy.set("prequittype", 102010L);
        //申请类型3
        billDy.set("applytype", "3");
        //离职人员
        billDy.set("person", personId);
        //来源雇佣
        billDy.set("bemployee", getBeEmployeeId(personId));
        //去向雇佣
        Long targetEmployeeId = ORM.create().genLongId("hers_employee");
        billDy.set("aemployee", targetEmployeeId);
        //预计离职日期
        billDy.set("expectquitdate", expectQuitDate);
        //预计最后工作日
        billDy.set("lastworkdate", lastWorkDate);
        //预计离职部门/岗位/职位及离职前公司/组织/岗位/职位
        Map<String, Object> map = HersDataFactory.getPersonDataInstance().queryPersonalFileTopInfoByPersonID(personId);
        billDy.set("expectdep", translateDataType(map.get("ADMINORGID")));
        billDy.set("expectpos", translateDataType(map.get("POSITIONID")));
        billDy.set("expectjob", translateDataType(map.get("JOBID")));
        billDy.set("bcompany", translateDataType(map.get("COMPANYID")));
        billDy.set("badminorg", translateDataType(map.get("ADMINORGID")));
        billDy.set("bposition", translateDataType(map.get("POSITIONID")));
        billDy.set("bjob", translateDataType(map.get("JOBID")));
        //入职日期
        billDy.set("entrydate", getEnterDate(personId));
        //证件类型/证件号码
        setPercreInfo(personId, billDy);
        //单据状态
        billDy.set("billstatus", "B");
        //保存单据
        Long billId = ((DynamicObject) billHelper.saveOne(billDy)).getLong("id");
        DynamicObject[] billData = billHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", billId)});

        // If the expected quit date is strictly later than now, history versions are only added,
        // not effected. Otherwise they are saved and effected. Example: an expected date of today
        // at 00:00 is already before the current time, so today counts as the effected path.
        if (sysCurrentTime.before(expectQuitDate)) {
            //预计离职日期为将来，没到离职日期，不能对任职经历做回写(新增任职经历)
            PersonnelChangeService.getInstance().addNewHisForQuit(billData[0]);
            //新增实习信息历史版本
            addNewHisByIntShp(billData[0].getLong("id"), personId, expectQuitDate, lastWorkDate);
        } else {
            //预计离职日期为过去日期或当天，生效任职经历
            PersonnelChangeService.getInstance().saveAndEffectHisForQuit(billData[0]);
            //生效实习信息历史版本
            saveAndEffectHisByIntShp(billData[0].getLong("id"), personId, expectQuitDate, lastWorkDate);
        }

        //离职状态
        if (sysCurrentTime.before(expectQuitDate)) {
            billData[0].set("quitstatus", "3");
        } else {
            billData[0].set("quitstatus", "4");
        }
        //实际离职日期
        billData[0].set("effectdate", expectQuitDate);
        //实际最后工作日期
        billData[0].set("actuallastworkdate", lastWorkDate);
        //更新单据状态及时间
        billHelper.update(billData);

        QuitDataOperationService.getInstance().syncData(billData);
    }

    /**
     * 更新实习信息卡片，生效最新历史版本
     *
     * @param billId
     * @param personId
     */
    private void saveAndEffectHisByIntShp(long billId, Long personId, Date expectQuitDate, Date lastWorkDate) {
        // Throws KDBizException when no quit event points at the bill; by then the bill is already
        // saved.
        Long eventId = this.getEventIdByBillId(billId);
        //获取员工实习生信息更新最新卡片
        HRBaseServiceHelper hersIntHelper = new HRBaseServiceHelper("hers_empintshp");
        // Only the first internship record found for the person is changed; when there is none, no
        // history is written.
        DynamicObject[] intShpDys = hersIntHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("person", "=", personId)});
        if (intShpDys.length != 0) {
            //设置实习状态
            intShpDys[0].set("intshpstatus", "0");
            //设置结束日期
            intShpDys[0].set("enddate", lastWorkDate);
            //设置实习时长为开始日期至预计离职日期前一天
            Date startDate = (Date) intShpDys[0].getDate("startdate");
            // Takes the calendar day before the expected quit date at 00:00 in the system time
            // zone. Example: day D at 15:00 becomes day D-1 at 00:00.
            ZoneId zone = ZoneId.systemDefault();
            Date actualEndDate = Date.from(expectQuitDate.toInstant().atZone(zone).toLocalDate().minusDays(1).atStartOfDay().atZone(zone).toInstant());
            // The duration runs from the start date to that previous day, so the quit day itself
            // is not counted.
            long durationToDatabase = HRDateTimeUtils.getDurationToDatabase(startDate, actualEndDate);

            // Converting through a String into Integer throws NumberFormatException if the
            // duration exceeds the int range.
            intShpDys[0].set("intshplength", Integer.valueOf(String.valueOf(durationToDatabase)));
            // The history copy carries the quit event id ("ce") and starts being valid on the
            // expected quit date ("bsed").
            DynamicObject intShpHisDy = HRHistoryHelper.convertCurrentDyToHisDy("hers_empintshp", intShpDys[0]);
            //设置事件id
            intShpHisDy.set("ce", eventId);
            //设置生效日期
            intShpHisDy.set("bsed", expectQuitDate);
            // Pairs the history entity with the current entity; saveAndEffectDataHis stores the
            // version and makes it the current one.
            TimeSeqAttachService service = new TimeSeqAttachService("hers_empintshphis", "hers_empintshp");
            service.saveAndEffectDataHis(intShpHisDy);
        }
    }

    /**
     * Same record changes and duration rule as saveAndEffectHisByIntShp, but the version is only
     * added through addNewDataHis, for quit dates that lie in the future.
     */
    private void addNewHisByIntShp(long billId, Long personId, Date expectQuitDate, Date lastWorkDate) {
        Long eventId = this.getEventIdByBillId(billId);
        //获取员工实习生信息
        HRBaseServiceHelper hersIntHelper = new HRBaseServiceHelper("hers_empintshp");
        DynamicObject[] intShpDys = hersIntHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", personId)});
        if (intShpDys.length != 0) {
            intShpDys[0].set("intshpstatus", "0");
            intShpDys[0].set("enddate", lastWorkDate);
            //设置实习时长为开始日期至预计离职日期前一天
            Date startDate = (Date) intShpDys[0].getDate("startdate");
            ZoneId zone = ZoneId.systemDefault();
            Date actualEndDate = Date.from(expectQuitDate.toInstant().atZone(zone).toLocalDate().minusDays(1).atStartOfDay().atZone(zone).toInstant());
            long durationToDatabase = HRDateTimeUtils.getDurationToDatabase(startDate, actualEndDate);
            intShpDys[0].set("intshplength", Integer.valueOf(String.valueOf(durationToDatabase)));
            DynamicObject intShpHisDy = HRHistoryHelper.convertCurrentDyToHisDy("hers_empintshp", intShpDys[0]);
            // 设置事件id
            intShpHisDy.set("ce", eventId);
            // 设置生效日期
            intShpHisDy.set("bsed", expectQuitDate);
            TimeSeqAttachService service =new TimeSeqAttachService("hers_empintshphis", "hers_empintshp");
            //新增历史版本
            service.addNewDataHis(intShpHisDy);
        }
    }

    /**
     * Finds the quit event whose sourcebill is the given bill, returning the first match's id;
     * throws KDBizException when there is none.
     */
    public Long getEventIdByBillId(long billId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitbillevent");
        QFilter sourceBillFilter = new QFilter("sourcebill", "=", billId);
        DynamicObject eventDy = serviceHelper.queryOriginalOne("id", new QFilter[]{sourceBillFilter});
        if (eventDy != null) {
            return eventDy.getLong("id");
        } else {
            throw new KDBizException(ResManager.loadKDString("没有找到离职单据事务id！", "IntShpFileHelper_0", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * 赋值证件类型和证件号码
     *
     * @param personId
     * @param billDy
     */
    private void setPercreInfo(Long personId, DynamicObject billDy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percre");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter majorFilter = new QFilter("ismajor", "=", true);
        // Only the person's major credential is read; when none exists, the bill's credential type
        // and number stay unset.
        DynamicObject creDy = helper.queryOriginalOne("id,number,credentialstype.id", new QFilter[]{personFilter, majorFilter});
        if (creDy != null) {
            Long type = creDy.getLong("credentialstype.id");
            String num = creDy.getString("number");
            billDy.set("credentialstype", type);
            billDy.set("certnumber", num);
        }
    }

    /**
     * @method 获取来源雇佣
     * @return java.lang.Long
     * @param: personId 人员
     */
    private Long getBeEmployeeId(Long personId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_employee");
        QFilter filter = new QFilter("person", "=", personId);
        // Only an employee record with businessstatus "1" counts as the source employment.
        filter.and(new QFilter("businessstatus", "=", "1"));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject employee = hrBaseServiceHelper.queryOriginalOne("id", filters);
        if (employee == null) {
            // 0L is returned instead of null, so the bill field is always given a value.
            return 0L;
        } else {
            return employee.getLong("id");
        }
    }


    /**
     * Lists primary, in-system assignment rows with intern, contact, org, position and job data. A
     * non-empty pkIds limits the rows to those assignment ids, while an empty array returns every
     * matching row.
     */
    public List<Map<String, Object>> getExcelInfo(Object[] pkIds) {
        // Locale string used by the five localized-name joins below.
        String localeId =
                String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuilder sb = new StringBuilder();
        sb.append(" select person.fid PERSONID, personl.fname PERSONNAME, contact.fphone MOBILE, ");
        sb.append(" contact.fperemail EMAIL, company_l.fname COMPANYNAME, org_l.fname ADMINORGNAME, ");
        sb.append(" position_l.fname POSITIONNAME, job_l.fname JOBNAME, entrel.fstartdate EFFECTDATE, ");
        sb.append(" intshp.fstartdate INTSHPSTARTDATE, intshp.fexpectenddate INTSHPENDDATE, intshp.fintshpstatus INTSHPSTATUS, ");
        sb.append(" intshp.fisagreement ISAGREEMENT,rel.fid EMPPOSID");
        sb.append(" from t_hrpi_empposorgrel rel");
        sb.append(" left join t_hrpi_person person on person.fid = rel.fpersonid");
        sb.append(" left join t_hrpi_person_l personl on personl.fid = person.fid and personl.flocaleid = ?");
        sb.append(" left join t_hers_percontact contact on contact.fpersonid = person.fid");
        sb.append(" left join t_hrpi_empentrel entrel on entrel.femployeeid = rel.femployeeid");
        sb.append(" left join t_hers_empintshp intshp on intshp.femployeeid = rel.femployeeid");
        sb.append(" left join t_haos_adminorg company on rel.fcompanyid = company.fid");
        sb.append(" left join t_haos_adminorg_l company_l on company_l.fid = company.fid and company_l.flocaleid = ?");
        sb.append(" left join t_haos_adminorg org on rel.fadminorgid = org.fid");
        sb.append(" left join t_haos_adminorg_l org_l on org_l.fid = org.fid and org_l.flocaleid = ?");
        sb.append(" left join t_hjms_job job on job.fid = rel.fjobid");
        sb.append(" left join t_hjms_job_l job_l on job_l.fid = job.fid and job_l.flocaleid = ?");
        sb.append(" left join t_haos_position personposition on personposition.fid = rel.fpositionid");
        sb.append(" left join t_haos_position_l position_l on position_l.fid = personposition.fid and position_l.flocaleid = ?");
        sb.append(" where rel.fisinsystem = '1' and rel.fisprimary = '1'");

        // Parameters must follow the order of the '?' marks: the five locale joins first, then any
        // ids in the IN list.
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);

        // Example: pkIds {11, 12} appends " AND rel.fid in (?,? )" with parameters [locale ×5,
        // "11", "12"]; the ids are bound as strings.
        if (pkIds.length != 0) {
            sb.append(" AND rel.fid in (");
            int size = pkIds.length;
            for (int i = 0; i < size; i++) {
                sb.append("?,");
                paramList.add(String.valueOf(pkIds[i]));
            }
            // Removes the trailing comma left by the loop.
            sb.delete(sb.length() - 1, sb.length());
            sb.append(" )");
        }

        Object[] params = paramList.toArray();
        // Each result row becomes a map keyed by the EXCEL_FIELDS aliases.
        return (List<Map<String, Object>>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sb.toString(),
                params, resultSet -> putValueToMap(resultSet, EXCEL_FIELDS));
    }

    /**
     * Fills the header controls from the person's basic data. An empty result map gives empty
     * name, number and credential labels.
     */
    public void setBaseInfoByBill(IFormView view, Long peresonId) {
        Map<String, Object> personBasicInfo = this.getPersonBasicInfo(peresonId);
        // String.valueOf turns a missing value into "null", which is why the image check below
        // also rejects that text.
        String picureField = String.valueOf(personBasicInfo.get("PERSONHEADIMAGE"));
        String name = Objects.toString(personBasicInfo.get("PERSONNAME"), "");
        String number = Objects.toString(personBasicInfo.get("PERSONNUM"), "");
        String certifiNumber = Objects.toString(personBasicInfo.get("CRENUMBER"), "");
        String gender = String.valueOf(personBasicInfo.get("PERSONGENDER"));
        Image headImg = (Image) view.getControl("ennrollpersonimage");
        Label personName = (Label) view.getControl("personname");
        Label personNumber = (Label) view.getControl("personnumber");
        Label position = (Label) view.getControl("position");
        Label certiType = (Label) view.getControl("certificatetype");
        Label certiNumber = (Label) view.getControl("certificatenumber");
        // The label shows the position name when there is one and falls back to the job name
        // otherwise.
        if (personBasicInfo.get("POSITIONNAME") != null) {
            position.setText(ResManager.loadKDString("入职岗位：", "IntShpFileHelper_1", "hr-hers-business", new Object[0]) + String.valueOf(personBasicInfo.get("POSITIONNAME")));
        } else {
            position.setText(ResManager.loadKDString("入职职位：", "IntShpFileHelper_2", "hr-hers-business", new Object[0]) + String.valueOf(personBasicInfo.get("JOBNAME")));
        }

        if (!HRStringUtils.isEmpty(picureField) && !"null".equals(picureField.trim())) {
            headImg.setUrl(HRImageUrlUtil.getImageFullUrl(picureField));
        }

        personName.setText(name);
        personNumber.setText(number);
        certiType.setText(Objects.toString(personBasicInfo.get("CRETYPENAME"), ""));
        certiNumber.setText(certifiNumber);

        // Gender "1" hides the female icon, "2" hides the male icon, and any other value,
        // including a missing one, hides both.
        if ("1".equals(gender)) {
            view.setVisible(false, new String[]{"female"});
        } else if ("2".equals(gender)) {
            view.setVisible(false, new String[]{"male"});
        } else {
            view.setVisible(false, new String[]{"male"});
            view.setVisible(false, new String[]{"female"});
        }
    }

    /**
     * 获取人员基本信息
     *
     * @param id 人员id
     * @return
     */
    private Map<String, Object> getPersonBasicInfo(Long id) {
        // Returns the first row of the basic-info query, or an empty map when the person has no
        // row.
        String localeId =
                String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonBasicSql();
        // Four locale values fill the localized joins in order (name, job, position, credential
        // type), and the person id fills the WHERE clause.
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(id);

        Object[] params = paramList.toArray();
        return (Map<String, Object>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(),
                params, resultSet -> {
                    List<Map<String, Object>> resultList = putValueToMap(resultSet, PERSONBASIC_FIELDS);
                    if (resultList.size() == 0) {
                        return new HashMap<String, Object>();
                    } else {
                        return resultList.get(0);
                    }
                });
    }

    /**
     * The WHERE conditions on REL remove rows with no primary in-system assignment, so a person
     * without one gets no row. A major credential joined more than once can give several rows, of
     * which the caller keeps the first.
     */
    private StringBuffer getPersonBasicSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" PL.FNAME PERSONNAME, PROP.FGENDER PERSONGENDER, P.FNUMBER PERSONNUM,");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE,JOBL.FNAME JOBNAME,POSITION_L.FNAME POSITIONNAME,");
        sql.append(" CRETYPE_L.FNAME CRETYPENAME, CRE.FNUMBER CRENUMBER");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_POSITION PERSONPOSITION ON PERSONPOSITION.FID = REL.FPOSITIONID");
        sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = PERSONPOSITION.FID AND POSITION_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERCRE CRE ON CRE.FPERSONID = P.FID AND CRE.FISMAJOR = '1'");
        sql.append(" LEFT JOIN T_HBSS_CREDENTIALSTYPE CRETYPE ON CRETYPE.FID = CRE.FCREDENTIALSTYPEID");
        sql.append(" LEFT JOIN T_HBSS_CREDENTIALSTYPE_L CRETYPE_L ON CRETYPE_L.FID = CRETYPE.FID AND CRETYPE_L.FLOCALEID = ?");
        sql.append(" WHERE P.FID = ? AND REL.FISINSYSTEM = '1' AND REL.FISPRIMARY = '1'");
        return sql;
    }
    //结果集放入map
    private List<Map<String, Object>> putValueToMap(ResultSet rs, String[] fields) throws SQLException {
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        while(rs.next()) {
            Map<String,Object> resultMap = new HashMap<>(16);
            int len = fields.length;
            for(int i=0;i < len;i++){
                Object object = rs.getObject(fields[i]);
                if(object == null){
                    resultMap.put(fields[i], null);
                } else {
                    ResultSetMetaData metaData = rs.getMetaData();
                    String columnType = metaData.getColumnTypeName(i+1);
                    switch (columnType.toUpperCase()){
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
                        // A NUMBER value stays a BigDecimal when the driver returns one; otherwise
                        // it is read as a long.
                        case "NUMBER":
                            if(rs.getObject(fields[i]) instanceof BigDecimal){
                                resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            } else {
                                resultMap.put(fields[i], rs.getLong(fields[i]));
                            }
                            break;
                        // getDate returns java.sql.Date, so any time of day in DATETIME columns is
                        // dropped.
                        case "DATE":
                        case "DATETIME":
                            resultMap.put(fields[i], rs.getDate(fields[i]));
                            break;
                        case "DECIMAL":
                            resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            break;
                        // Any other type name keeps the driver's own object.
                        default:
                            resultMap.put(fields[i],rs.getObject(fields[i]));
                            break;
                    }
                }
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * 设置创建字段
     */
    public void setCreateField(DynamicObject dy) {
        // Stamps the current user and time as creator; generateQuitBill calls this on the empty
        // bill before saving.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator", userId);
        dy.set("createtime", sysCurrentTime);
    }

    /**
     * 设置修改字段
     */
    public void setModifyField(DynamicObject dy) {
        // Stamps the current user and time as modifier, in the same way as setCreateField.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("modifier", userId);
        dy.set("modifytime", sysCurrentTime);
    }

    /**
     * null stays null, a BigDecimal is cut to its whole part (12.9 becomes 12), a Long passes
     * through, and any other type becomes 0.
     */
    private Long translateDataType(Object value) {
        if (value == null) {
            return null;
        }
        Long finalValue = 0L;
        if (value instanceof BigDecimal) {
            finalValue = ((BigDecimal) value).longValue();
        } else if (value instanceof Long) {
            finalValue = (Long) value;
        }
        return finalValue;
    }

    /**
     * 获取入职日期：查询人员业务状态为1、用工关系类型为102010的用工关系的开始日期
     *
     * @param personId
     * @return
     */
    private Date getEnterDate(Long personId) {
        // A null or zero person id skips the query and gives no entry date.
        if (personId == null || personId == 0L) {
            return null;
        }
        Date enterDate = null;
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("laborreltype", "=", 102010));
        filter.and(new QFilter("businessstatus", "=", "1"));
        QFilter[] filters = new QFilter[]{filter};

        // When several matching records exist, the first returned start date is used; when none
        // exist, null is returned.
        DynamicObject[] employees = hrBaseServiceHelper.queryOriginalArray("id,startdate", filters);
        if (employees != null && employees.length > 0) {
            enterDate = employees[0].getDate("startdate");
        }
        return enterDate;
    }

    /**
     * 是否可操作：人员没有离职单据时可操作，否则返回不可操作原因
     *
     * @param personId
     * @return
     */
    public Map<String ,Object> isCanOperate(Long personId) {
        // Any quit bill for the person blocks the operation. The "reason" key is only set when it
        // is blocked.
        HRBaseServiceHelper billHelper=new HRBaseServiceHelper("hers_quitapplybill_view");
        //查询该人员的离职单据
        QFilter personFilter=new QFilter("person","=",personId);
        DynamicObject[] canOperateDys = billHelper.queryOriginalArray("quitstatus",new QFilter[]{personFilter});
        Map<String,Object> resultMap=new HashMap<>();
        if(canOperateDys.length==0){
            resultMap.put("iscanoperate",true);
        }else{
            resultMap.put("iscanoperate",false);
            String  quitStatus=canOperateDys[0].getString("quitstatus");
            // Status "4" gives the internship-ended message; every other status gives the
            // internship-terminated message. Only the first bill returned is checked.
            String message="4".equals(quitStatus)?ResManager.loadKDString("该实习生档案已实习结束","IntShpFileHelper_3","hr-hers-business",new Object[0]):ResManager.loadKDString("该实习生档案已操作终止实习","IntShpFileHelper_4","hr-hers-business",new Object[0]);
            resultMap.put("reason",message);
        }
        return resultMap;
    }

}
