/*
 * Static queries and builders for part-time processing in the employee-relation data. Most methods
 * filter one HR entity through HRBaseServiceHelper and return a single record from
 * queryOriginalOne. genParttimeEndBill builds a part-time end bill in memory with ids, numbers,
 * status flags and user fields filled from the request context, and its audit status is the same
 * value getParttimeEndBill filters on. The last two methods read apply bills by a list of ids for
 * list pages.
 */
package kd.hr.hers.business.parttime.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.NumberGenerater;

/***
 * 兼职调用方
 */
public class ParttimeServiceHelper {

    /**
     * Matched against the postype of position records and the filetype.postype of files to pick
     * out part-time rows.
     */
    private static final long POSTYPE_PARTTIME = 1020L;
    //兼职档案类型
    private static final long FILETYPE_PARTTIME = 1020L;
    //主任职档案类型
    private static final long FILETYPE_PRIMARY = 1010L;


    /***
     * 通过雇佣关系获取生效的主任职记录
     * @param employeeId 雇佣关系id
     * @return 生效的主任职记录
     */
    public static DynamicObject getEmpposorgrel(Long employeeId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter employeeFilter = new QFilter("employee","=",employeeId);
        QFilter isPrimaryFilter = new QFilter("isprimary","=","1");
        QFilter effectFilter = new QFilter("businessstatus","=","1");
        // All three filters must match: the given employee, isprimary "1" and businessstatus "1";
        // if several rows match, no order is given to choose between them.
        return empposorgrelHelper.queryOriginalOne("id,depemp,company,adminorg,position,job,workplace,startdate", new QFilter[]{employeeFilter,isPrimaryFilter,effectFilter});
    }

    public static DynamicObject getEmpposorgrelInvalid(Long employeeId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter employeeFilter = new QFilter("employee","=",employeeId);
        QFilter isPrimaryFilter = new QFilter("isprimary","=","1");
        QFilter effectFilter = new QFilter("businessstatus","=","2");
        // Same filters as getEmpposorgrel except that businessstatus is "2", and rows are sorted
        // by start date descending so the record with the latest start date is the one returned.
        return empposorgrelHelper.queryOriginalOne("id,depemp,company,adminorg,position,job,workplace,startdate", new QFilter[]{employeeFilter,isPrimaryFilter,effectFilter},"startdate desc");
    }

    /***
     * 获取人员生效的雇佣关系，用于赋值劳动关系字段
     * @param employeeId 雇佣id
     * @return 生效的雇佣关系记录
     */
    public static DynamicObject getEmpentrel(long employeeId){
            HRBaseServiceHelper empentrelHelper = new HRBaseServiceHelper("hers_empentrel");
            QFilter employeeFilter = new QFilter("employee","=",employeeId);
            QFilter effectFilter = new QFilter("businessstatus","=","1");
            String selectFields= "id,startdate,laborreltype,laborrelstatus";
            // Only the employee and businessstatus "1" are filtered; the four selected fields are
            // what callers use to fill labor relation fields.
            return empentrelHelper.queryOriginalOne(selectFields, new QFilter[]{employeeFilter,effectFilter});
    }

    /***
     * 获取员工的兼职任职信息
     * @param depempId 任职经历id
     * @return 任职信息
     */
    public static DynamicObject getParttimeErManFile(long depempId) {
        //返回字段
        String selectFields = "id,org,startdate,enddate,sysenddate,dependency,dependency.name,dependencytype,dependencytype.name,affiliateadminorg,affiliateadminorg.name,empgroup,empgroup.name,ismanaged,status,filetype.name";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter depempFilter = new QFilter("depemp", "=", depempId);
        // Part-time files are found by post type alone, with no status filter, unlike
        // getPrimaryErManFile, which also requires status "1".
        QFilter fileTypeFilter = new QFilter("filetype.postype", "=", POSTYPE_PARTTIME);

        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{depempFilter, fileTypeFilter});
    }

    /***
     * 获取人员主任职记录
     * @param depempId 雇佣id
     * @return 任职记录
     */
    public static DynamicObject getPrimaryErManFile(long depempId) {
        //返回字段
        String selectFields = "id,org,startdate,enddate,dependency,dependency.name,dependencytype,dependencytype.name,affiliateadminorg,affiliateadminorg.name,empgroup,empgroup.name,ismanaged,status,filetype.name";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter depempFilter = new QFilter("depemp", "=", depempId);
        QFilter isPrimaryFilter = new QFilter("filetype.isprimary", "=", "1");
        QFilter effectFilter = new QFilter("status", "=", "1");

        // The primary file is found by the file type's isprimary flag, not by a post type value,
        // and must also have status "1".
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{depempFilter, isPrimaryFilter,effectFilter});
    }

    /***
     * 获取人员的兼职异动信息(只取兼职的数据)
     * @param depempId 雇佣关系id
     * @return 兼职异动信息
     */
    public static DynamicObject getPartEmpposorgrel(long depempId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter employeeFilter = new QFilter("depemp","=",depempId);
        QFilter posTypeFilter = new QFilter("postype","=",POSTYPE_PARTTIME);
        // No businessstatus filter is applied, so a record in any business status can come back;
        // businessstatus is selected so callers can check it.
        return empposorgrelHelper.queryOriginalOne("id,businessstatus,depemp,company,company.name,adminorg,adminorg.name,position,position.name,job,job.name,workplace,startdate,enddate,lastworkdate,sysenddate,endvariationreason", new QFilter[]{employeeFilter,posTypeFilter});
    }

    /**
     * 获取人员的兼职异动历史信息，按数据状态升序取第一条
     * @param depempId 雇佣关系id
     * @return 兼职异动历史信息
     */
    public static DynamicObject getPartEmpposorgrelHis(long depempId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        QFilter employeeFilter = new QFilter("depemp","=",depempId);
        QFilter posTypeFilter = new QFilter("postype","=",POSTYPE_PARTTIME);
        List<String> dataStatusList = new ArrayList<>();
        dataStatusList.add("0");
        dataStatusList.add("1");
        // Only history rows with datastatus "0" or "1" are read. Sorting ascending on datastatus
        // means a "0" row is returned before a "1" row for the same depemp.
        QFilter statusFilter = new QFilter("datastatus", "in", dataStatusList);
        return empposorgrelHelper.queryOriginalOne("id,businessstatus,depemp,company,company.name,adminorg,adminorg.name,position,position.name,job,job.name,workplace,startdate,enddate,lastworkdate,sysenddate,endvariationreason,datastatus",
                new QFilter[]{employeeFilter,posTypeFilter,statusFilter},"datastatus asc");
    }




    /**
     * 查询已审批生效的兼职结束单
     *
     * @param depempId 任职经历id
     * @return 兼职结束单
     */
    public static DynamicObject getParttimeEndBill(long depempId) {
        HRBaseServiceHelper partEndBillHelper = new HRBaseServiceHelper("hers_parttimeendbill");
        QFilter employeeFilter = new QFilter("bdepemp", "=", depempId);
        // Only bills with auditstatus "C" count; genParttimeEndBill sets this same value, so a
        // generated bill matches this query once saved.
        QFilter auditFiter = new QFilter("auditstatus", "=", "C");
        return partEndBillHelper.queryOriginalOne("id,effectdate,enddate,lastworkdate", new QFilter[]{employeeFilter, auditFiter});
    }


    /**
     * 生成已审核的兼职结束单
     *
     * @return DynamicObject
     */
    public static DynamicObject genParttimeEndBill(Map<String, Object> infoMap) {
        //获取数据

        Long personId = (Long) infoMap.get("person");
        // The map values must be exactly Long and Date; any other type throws ClassCastException,
        // and a missing key yields null.
        Long employeeId = (Long) infoMap.get("employee");
        Long depempId = (Long) infoMap.get("depemp");
        Long adminorgId = (Long) infoMap.get("badminorg");
        Long positionId = (Long) infoMap.get("bposition");
        Date partEndDate = (Date) infoMap.get("enddate");
        // The bill takes effect on the day after the part-time end date: an end date on the 10th
        // gives an effect date on the 11th.
        Date effectDate  = HRDateTimeUtils.addDay(partEndDate,1);
        Date lastWorkDate = (Date) infoMap.get("lastworkdate");
        //创建一条兼职结束单数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_parttimeendbill");
        DynamicObject parttimeEndDy = serviceHelper.generateEmptyDynamicObject();
        // 获取id
        long billId = ORM.create().genLongId("hers_parttimeendbill");
        parttimeEndDy.set("id", billId);
        // 创建时间、创建人
        setCreateField(parttimeEndDy);
        // 修改时间、修改人
        setModifyField(parttimeEndDy);
        //  条码
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "PAE");
        parttimeEndDy.set("barcode", barCode);
        // 单据编号
        String applyNum = CodeRuleServiceHelper.getNumber("hers_parttimeendbill", parttimeEndDy, null);
        parttimeEndDy.set("billno", applyNum);
        // 多人事件
        parttimeEndDy.set("ismultientry", "0");
        // 是否工作流
        parttimeEndDy.set("isexistsworkflow", "0");
        //组织
        long orgId = RequestContext.get().getOrgId();
        parttimeEndDy.set("org", orgId);
        // 审批状态
        parttimeEndDy.set("auditstatus", "C");
        // 单据状态
        parttimeEndDy.set("billstatus", "C");
        // 人员信息
        parttimeEndDy.set("person", personId);
        parttimeEndDy.set("bemployee", employeeId);
        parttimeEndDy.set("bdepemp", depempId);
        parttimeEndDy.set("badminorg", adminorgId);
        parttimeEndDy.set("bposition", positionId);
        parttimeEndDy.set("effectdate", effectDate);
        parttimeEndDy.set("enddate", partEndDate);
        parttimeEndDy.set("lastworkdate", lastWorkDate);


        return parttimeEndDy;
    }


    /**
     * 设置创建时间、创建人字段的值
     *
     * @param dy 兼职结束单对象
     */
    private static void setCreateField(DynamicObject dy) {
        // Create and modify fields each call new Date() separately, so their times can differ
        // slightly.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator", userId);
        dy.set("createtime", sysCurrentTime);
    }

    /**
     * 设置修改时间、修改人字段的值
     *
     * @param dy 兼职结束单对象
     */
    private static void setModifyField(DynamicObject dy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("modifier", userId);
        dy.set("modifytime", sysCurrentTime);
    }



    /**
     * 传入页面已选的数据id，查询已选数据的指定字段值
     *
     * @param ids 接收页面已选的id
     * @return 页面已选的数据的数据的一些指定字段值
     */
    public static DynamicObject[] querySelectedDataByIds(List<Long> ids) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_parttimeapplybill");

        // The filter matches any id in the list; the selected fields include person, company, org,
        // position and job names for display.
        QFilter idFilter = new QFilter("id", QCP.in, ids);

        DynamicObject[] res = hrBaseServiceHelper.queryOriginalArray("primaryemployee, id,effectdate, billno, person.id, acompany.id, aadminorg.id, aposition.id, bjob.id, bjob.name, person.name, person.number, acompany.name, aadminorg.name, aposition.name ", new QFilter[]{idFilter}
        );
        return res;
    }


    /**
     * @param billIds 兼职申请单id
     * @return 关联的人员业务单据审批状态
     */
    public static DynamicObjectCollection queryAuditStatusByBillIds(List<Long> billIds) {

        HRBaseServiceHelper partApplyBillHelper = new HRBaseServiceHelper("hers_parttimeapplybill");

        // Only id and auditstatus are read, so callers can match the audit status back to each
        // apply bill by its id.
        return partApplyBillHelper.queryOriginalCollection("id,auditstatus", new QFilter[]{
                new QFilter("id", QCP.in, billIds)
        });

    }

}
