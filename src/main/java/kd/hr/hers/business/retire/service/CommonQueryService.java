package kd.hr.hers.business.retire.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 退休模块共用的查询服务类
 */
public class CommonQueryService {


    /**
     * 根据主键获取人员档案信息
     * @param pkId 人员档案主键
     * @param selectFields 查询字段
     * @return 人员信息
     */
    public static DynamicObject queryErmanFileByFocusRowPkId(long pkId, String selectFields) {
        // Looks up the file record by its primary key and returns only the requested fields.
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        return fileServiceHelper.queryOriginalOne(selectFields, pkId);
    }


    /**
     * 根据人员id获取主档案信息
     * @param personId 基表人员信息主键
     * @param selectFields 查询字段
     * @return 人员信息
     */
    public static DynamicObject queryErmanFileByPersonId(long personId, String selectFields) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        // Only the person's file whose file type is flagged primary is wanted. The two filters are
        // applied together.
        QFilter isPrimaryFilter = new QFilter("filetype.isprimary", QCP.equals, "1");
        QFilter personFilter = new QFilter("person", QCP.equals,personId);
        return fileServiceHelper.queryOriginalOne(selectFields,new QFilter[]{isPrimaryFilter,personFilter});
    }

    /**
     * 获取非任免信息<br>
     * 【非任免信息】 gender 性别 <br>
     * 【非任免信息】 birthday 出生日期 <br>
     * 【非任免信息】 age 年龄 <br>
     * 【非任免信息】 beginservicedate 参加工作日期 <br>
     * 【非任免信息】 nationality 国籍 <br>
     * 【非任免信息】 entservicelen 单位工龄 <br>
     * 【非任免信息】 servicelen 工龄 <br>
     * @param personId 人员信息主键
     * @return 人员信息
     */
    public static DynamicObject queryPernontspropByPersonId(Long personId){
        HRBaseServiceHelper pntInfoHelper = new HRBaseServiceHelper("hers_pernontsprop");
        // Matches on person.id. The selected fields are the ones listed in the comment above.
        QFilter pntInfoIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] pntInfoFilters = {pntInfoIdFilter};
        DynamicObject pntInfo = pntInfoHelper.queryOriginalOne("gender,birthday,age,beginservicedate,nationality,entservicelen,servicelen", pntInfoFilters);
        return pntInfo;
    }

    /**
     * 【任职经历】 company 公司
     * 【任职经历】 adminorg 行政组织
     * 【任职经历】 position 岗位
     * 【任职经历】 job 职位
     * 【人员档案】 cmpemp、depemp、employee
     * @param personId 人员id
     * @return 生效的主档案任职信息
     */
    public static DynamicObject queryPrimaryErManFileByPersonId(long personId) {
        // Mixes sub-fields of empposrel with references held directly on the file record.
        String selectFields = "empposrel.company,empposrel.adminorg,empposrel.position,empposrel.job,cmpemp,depemp,employee";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter personFilter = new QFilter("person", QCP.equals,personId);
        QFilter isPrimaryFilter = new QFilter("filetype.isprimary", QCP.equals, "1");
        // Unlike queryErmanFileByPersonId, this also requires status "1" on top of the person and
        // primary-type filters.
        QFilter effectFilter = new QFilter("status", QCP.equals, "1");
        return serviceHelper.queryOriginalOne(selectFields,new QFilter[]{personFilter,isPrimaryFilter,effectFilter});
    }

    /**
     * 【职位信息】 job、joblevel、jobgrade
     * @param personId 人员id
     * @return 职位信息
     */
    public static DynamicObject queryEmpjobrelByPersonId(long personId) {
        String selectFields = "job,joblevel,jobgrade";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empjobrel");
        QFilter filter = new QFilter("person", QCP.equals,personId);
        return serviceHelper.queryOriginalOne(selectFields,new QFilter[]{filter});
    }

    /**
     * 【劳动关系】 laborreltype 人员类型
     * 【劳动关系】 laborrelstatus 人员状态
     * 【劳动关系】 empnumber 工号
     * @param personId 人员id
     * @return 劳动关系信息
     */
    public static DynamicObject queryEmpentrelByPersonId(long personId) {
        HRBaseServiceHelper empentrelHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter employeeFilter = new QFilter("person", QCP.equals, personId);
        // Only the labor relation whose businessstatus is "1" is read.
        QFilter effectFilter = new QFilter("businessstatus", QCP.equals, "1");
        String selectFields = "laborreltype,laborrelstatus,empnumber";
        return empentrelHelper.queryOriginalOne(selectFields, new QFilter[]{employeeFilter, effectFilter});
    }


    /**
     * 【地区信息】 nativeplace 籍贯
     * 【地区信息】 regresidence 户籍所在地
     * @param personId 人员id
     * @return 地区信息
     */
    public static DynamicObject queryPerregioninfoByPersonId(long personId) {
        QFilter filter = new QFilter("person", QCP.equals,personId);
        // Reads the view entity through QueryServiceHelper rather than HRBaseServiceHelper.
        return QueryServiceHelper.queryOne("hers_perregioninfo_view", "nativeplace,regresidence", new QFilter[]{filter});
    }

    /**
     * Returns only the empnumber field of the person's hers_employee record.
     */
    public static DynamicObject queryEmployeeNumByPersonId(long personId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_employee");
        QFilter filter = new QFilter("person", QCP.equals,personId);
        return hrBaseServiceHelper.queryOriginalOne("empnumber", filter);
    }
    /**
     * Loads the person name, person and employee of one retire file info record by its primary
     * key.
     */
    public static DynamicObject queryRetireFileInfoByPkId(long pk) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_retirefileinfo");
        return hrBaseServiceHelper.queryOriginalOne("person.name,person,employee",pk);
    }


    /**
     * 根据 erManIds 获取雇员集合
     * @param erManIds 人员档案 id
     * @return 雇员 id 集合
     */
    public static List<Long> queryEmployeeListByErManFileIds(List<Long> erManIds){
        HRBaseServiceHelper ermanFileHelper = new HRBaseServiceHelper("hers_ermanfile");
        // Each matched file yields one employee id. Duplicate ids are not removed, and ids with no
        // file add nothing.
        QFilter ermanIdFilter = new QFilter("id", QCP.in, erManIds);
        DynamicObjectCollection erManFileCollection = ermanFileHelper.queryOriginalCollection("employee", new QFilter[]{ermanIdFilter});
        return erManFileCollection.stream().map(dy -> dy.getLong("employee")).collect(Collectors.toList());
    }


    /**
     * 根据单据id获取退休申请单据的审核状态
     * @param billIds 单据id
     * @return 单据的审核状态集合
     */
    public static DynamicObjectCollection queryAuditStatusByBillIds(List<Long> billIds){
        HRBaseServiceHelper partApplyBillHelper = new HRBaseServiceHelper("hers_retireapplybill");
        // Returns only id and auditstatus for each matched retire apply bill.
        return partApplyBillHelper.queryOriginalCollection("id,auditstatus",
                 new QFilter[]{new QFilter("id", QCP.in, billIds)});
    }


}
