/*
 * Builds unsaved history rows from a part-time bill: a work record, a position relation and an
 * all-positions row. Each row is stamped with the given event id, the current user and time,
 * status values "0" and "1", a start date taken from the bill and the maximum end date.
 * generateDepemp comes first, because the other two take its bo as their depemp, and it also
 * writes that bo back into the bill's adepemp. Rows are only returned here, and the caller, such
 * as ParttimeFileHelper.updatePersonFileBatch, passes them on to be saved.
 */
package kd.hr.hers.business.parttime.event;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;

/**
 * 兼职档案调用业务服务，将兼职档案转换成人员任职
 *
 */
public class ParttimeWriteFileHelper {
    private static final Log logger = LogFactory.getLog(ParttimeWriteFileHelper.class);

    // 默认兼职任职类型
    public static final long POSTYPE_PARTTIME = 1020L;
    // 默认兼职变动类型
    private static final long TYPE_PARTTIME = 1080L;

    // 默认兼职的变动原因
    private static final long REASON_PARTTIME = 1150L;

    /**
     * With forUpdate set to true, the bill's existing adepemp is kept as bo, so an update targets
     * the same work record. With false, a new id comes from ORM.genLongId for hers_depemp.
     */
    public static DynamicObject generateDepemp(DynamicObject parttimePerson, long eventId,
                                               HRBaseServiceHelper depempHelper, boolean forUpdate) {
        // bo在hers_parttimeapplybill主实体中储存同步信息
        DynamicObject depemp = depempHelper.generateEmptyDynamicObject();
        // 获取所需要的兼职档案信息
        // 兼职组织
        long targetDepId = HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("aadminorg"));
        // bo
        long bo = 0;
        if (forUpdate) {
            bo = parttimePerson.getLong("adepemp");
        } else {
            bo = ORM.create().genLongId("hers_depemp");
        }
        // 主工号
        long employeeId = HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("primaryemployee"));
        // 主任职
        long cmpempId = HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("primarycmpemp"));
        // 开始时间
        Date startDate = parttimePerson.getDate("effectdate");
        // 岗位信息
        long positionId = HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("aposition"));

        // 设置对应工作履历值
        depemp.set("ce", eventId);
        depemp.set("cedt", new Date());
        depemp.set("businessstatus",
                "1");
        depemp.set("bo", bo);
        depemp.set("createtime", new Date());
        depemp.set("creator", RequestContext.get().getUserId());
        // datastatus "0" and businessstatus "1" are set the same way by all three generators.
        depemp.set("datastatus", "0");
        depemp.set("person", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("person")));
        depemp.set("employee", employeeId);
        depemp.set("cmpemp", cmpempId);
        depemp.set("startdate", startDate);
        // The end date is the maximum end date, so the row is open-ended when created.
        depemp.set("enddate", HRBaseUtils.getMaxEndDate());
        depemp.set("adminorg", targetDepId);
        depemp.set("position", positionId);
        // 兼职兼任主都是否
        depemp.set("isprimary", false);
        // 默认为兼职任职类型1020，兼职
        depemp.set("postype", POSTYPE_PARTTIME);
        depemp.set("bsed", startDate);
        new HRBaseServiceHelper("hers_parttimeapplybill");
        // The bo is written back to the bill so that later reads of adepemp, such as
        // batchERManFile's position lookup and the work-role sync, see the same id. With forUpdate
        // the value does not change.
        parttimePerson.set("adepemp", bo);
        logger.info("创建depemp：" + depemp.toString());

        return depemp;
    }

    public static DynamicObject generateEmppos(DynamicObject parttimePerson, long eventId,
                                               HRBaseServiceHelper empPosHelper, long newDepempId) {
        // bo在hers_parttimeapplybill主实体中储存同步信息
        DynamicObject empPos = empPosHelper.generateEmptyDynamicObject();
        // 获取所需要的兼职档案信息
        // 主工号
        long employeeId = HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("primaryemployee"));

        // 开始时间
        Date startDate = parttimePerson.getDate("effectdate");

        empPos.set("ce", eventId);
        empPos.set("cedt", new Date());
        empPos.set("businessstatus", "1");
        // Each call draws a fresh bo, so even on an update the position relation gets a new
        // business object id, unlike the work record.
        empPos.set("bo", ORM.create().genLongId("hers_empposorgrel"));
        empPos.set("createtime", new Date());
        empPos.set("creator", RequestContext.get().getUserId());
        empPos.set("datastatus", "0");
        empPos.set("person", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("person")));
        // depemp links this row to the work record's bo. This row stores ids, not names, for job,
        // org, company, position and workplace.
        empPos.set("depemp", newDepempId);
        empPos.set("employee", employeeId);
        empPos.set("startdate", startDate);
        empPos.set("enddate", HRBaseUtils.getMaxEndDate());
        // 职位
        empPos.set("job", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("bjob")));
        // 变动类型
        empPos.set("variationtype", TYPE_PARTTIME);
        // 默认为兼职任职类型1020，兼职
        empPos.set("postype", POSTYPE_PARTTIME);
        // 变动原因
        empPos.set("variationreason", REASON_PARTTIME);
        // 行政组织
        empPos.set("adminorg",
                HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("aadminorg")));
        // 兼职兼任主都是否
        empPos.set("isprimary", false);
        // 是否体系内
        empPos.set("isinsystem", true);
        // 公司
        empPos.set("company", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("acompany")));
        // 岗位信息
        empPos.set("position", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("aposition")));
        // 工作地点
        empPos.set("workplace", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("acity")));
        // 是否试用任职
        empPos.set("isexistprobation", false);

        empPos.set("bsed", startDate);

        logger.info("创建empPos：" + empPos.toString());

        return empPos;

    }

    /**
     * Unlike generateEmppos, this row holds display names. Job, admin org, company and position
     * are stored through HRDyObjectPropUtil.getName, and variation type, position type and reason
     * are fetched by id and stored as localized names, which costs three queries per call.
     * Workplace stays an id.
     */
    public static DynamicObject generateEmpPosAll(DynamicObject parttimePerson, long eventId,
                                                  HRBaseServiceHelper empPosHelper, long newDepempId) {
        // bo在hers_parttimeapplybill主实体中储存同步信息
        DynamicObject empPos = empPosHelper.generateEmptyDynamicObject();

        empPos.set("ce", eventId);
        empPos.set("cedt", new Date());
        empPos.set("businessstatus", "1");
        // The bo is drawn fresh from hers_emporgrelall on every call, as in generateEmppos.
        empPos.set("bo", ORM.create().genLongId("hers_emporgrelall"));
        empPos.set("createtime", new Date());
        empPos.set("creator", RequestContext.get().getUserId());
        empPos.set("datastatus", "0");
        empPos.set("person", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("person")));
        empPos.set("depemp", newDepempId);
        empPos.set("employee",
                HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("primaryemployee")));
        // 开始时间
        Date startDate = parttimePerson.getDate("effectdate");
        // Without an effect date the transfer-in date is used. For example, a bill with effectdate
        // null and ptransferindate set starts on the transfer-in date, and bsed below follows it
        // too.
        if (null == startDate) {
            // 没有生效日期时取转入时间
            startDate = parttimePerson.getDate("ptransferindate");
        }
        empPos.set("startdate", startDate);
        empPos.set("enddate", HRBaseUtils.getMaxEndDate());
        // 职位
        empPos.set("job", HRDyObjectPropUtil.getName(parttimePerson.getDynamicObject("bjob")));
        // 变动类型
        empPos.set("variationtype", new HRBaseServiceHelper("hbss_variationtype")
                .queryOne(TYPE_PARTTIME).getLocaleString("name").getLocaleValue());
        // 默认为兼职任职类型1020，兼职
        empPos.set("postype",
                new HRBaseServiceHelper("hbss_postype").queryOne(POSTYPE_PARTTIME)
                        .getLocaleString("name").getLocaleValue());
        // 变动原因
        empPos.set("variationreason",
                new HRBaseServiceHelper("hbss_variationrea").queryOne(REASON_PARTTIME).getLocaleString("name")
                        .getLocaleValue());
        // 行政组织
        empPos.set("adminorg",
                HRDyObjectPropUtil.getName(parttimePerson.getDynamicObject("aadminorg")));
        // 兼职兼任主都是否
        empPos.set("isprimary", false);
        // 是否体系内
        empPos.set("isinsystem", true);
        // 是否试用任职
        empPos.set("isexistprobation", false);
        // 公司
        empPos.set("company", HRDyObjectPropUtil.getName(parttimePerson.getDynamicObject("acompany")));
        // 岗位信息
        empPos.set("position", HRDyObjectPropUtil.getName(parttimePerson.getDynamicObject("aposition")));
        // 工作地点
        empPos.set("workplace", HRDyObjectPropUtil.getId(parttimePerson.getDynamicObject("acity")));
        empPos.set("bsed", startDate);
        logger.info("创建empPosall：" + empPos.toString());

        return empPos;
    }
}
