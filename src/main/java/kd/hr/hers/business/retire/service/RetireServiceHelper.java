/*
 * Static query and update helpers for retirement bills and the related person files. Each method
 * builds its own HRBaseServiceHelper for its entity and filters with QFilter.
 * effectRetireApplyBill is the only method that writes: it sets the chosen apply bills' status to
 * "2" and saves them. getRetireManageBillId filters retirement management bills on that same code
 * "2".
 */
package kd.hr.hers.business.retire.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RetireServiceHelper {

    /**
     * Returns the person's retirement management row with retirestatus "2", not only its id, with
     * the fields listed in selectProperty.
     */
    public static DynamicObject getRetireManageBillId(Long personid) {
        HRBaseServiceHelper retManageHelper = new HRBaseServiceHelper("hers_retiremanagebill");
        QFilter idFilter = new QFilter("person", "=", personid);
        QFilter statusFilter = new QFilter("retirestatus", "=", "2");
        String selectProperty="id, billno, retiretype, retiredate, confirmdate, lastworkdate, retirereason, person,person.name,mretirestatus, ispaycompensation, compensationmark, isprotocol, protocoldesc, description,birthday,age,beginservicedate,entservicelen,servicelen,nationality,nativeplace,regresidence,iscadre,isworkhardarea,isnosibling,education,professional,joblevel,jobgrade, gender,regresidence,ahrbu,aaffiliateadminorg,aempgroup";
        return retManageHelper.queryOne(selectProperty, new QFilter[]{idFilter, statusFilter});
    }

    /**
     * 生效退休申请单
     *
     * @param ids 选择的申请单
     */
    public static void effectRetireApplyBill(Long... ids) {

        // Null or empty input returns without querying or saving.
        if(null == ids || ids.length <= 0){
            return;
        }
        // 退休申请单
        QFilter idFilter = new QFilter("id", "in", ids);
        HRBaseServiceHelper retApplyHelper = new HRBaseServiceHelper("hers_retireapplybill");
        // Only id and retirestatus are loaded, which is all the status change below needs.
        DynamicObject[] dys = retApplyHelper.query("id, retirestatus", new QFilter[]{idFilter});
        // 生效退休申请
        Arrays.stream(dys).forEach(dy -> dy.set("retirestatus", "2"));

        // 保存退休申请
        retApplyHelper.save(dys);


    }

    /**
     * 通过 员工id 获取 对应的员工主任职档案**/
    public static DynamicObject getPrimaryErManFileByemployeeId(long employeeId) {
        String selectFields = "id,org,startdate,enddate,dependency,dependency.name,dependencytype,dependencytype.name,affiliateadminorg,affiliateadminorg.name,empgroup,empgroup.name,ismanaged,status,filetype.name,person.name";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter depempFilter = new QFilter("employee", "=", employeeId);
        // All three conditions apply together: the given employee, a file type marked primary, and
        // status "1".
        QFilter isPrimaryFilter = new QFilter("filetype.isprimary", "=", "1");
        QFilter effectFilter = new QFilter("status", "=", "1");
        // 一个员工的主任职档案只有一个
        DynamicObject erMamFileDy = serviceHelper.queryOriginalOne(selectFields, new QFilter[]{depempFilter, isPrimaryFilter, effectFilter});
        return erMamFileDy;
    }

    /**
     * 获取员工已审核的兼职结束单
     */
    public static DynamicObject getParttimeEndBillByEmployId(long employId) {
        HRBaseServiceHelper partEndBillHelper = new HRBaseServiceHelper("hers_parttimeendbill");
        QFilter employeeFilter = new QFilter("bemployee", "=", employId);
        // Only part-time end bills with audit status "C" match, and a single row is returned.
        QFilter auditFiter = new QFilter("auditstatus", "=", "C");
        DynamicObject partTimeDy = partEndBillHelper.queryOriginalOne("id,effectdate,enddate,lastworkdate", new QFilter[]{employeeFilter, auditFiter});
        return partTimeDy;
    }

    /**
     * 通过选定行的Ids查询出需展现的内容
     */
    public static DynamicObject[] queryRetireInfoBySelectedDataIds(List<Long> ids){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_retireapplybill");
        QFilter IdFilter = new QFilter("id", "in",ids);
        // Dotted paths such as company.name are read through references, so each row carries
        // display names with no further queries.
        DynamicObject[] dys=hrBaseServiceHelper.queryOriginalArray("id,billno,person,person.name,employee,retiredate,company.name,adminorg.name,position.name",new QFilter[]{IdFilter});
        return dys;
    }

    /**
     * 通过选定的一行查询员工id
     */
    public static DynamicObject queryEmployeeIdBySelectedDataId(Long id){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_retireapplybill");
        QFilter IdFilter = new QFilter("id", "=",id);
        // Two steps: read the bill's person, then a person file of that person; the returned
        // row holds only employee.
        DynamicObject personId=hrBaseServiceHelper.queryOriginalOne("person",new QFilter[]{IdFilter});
        HRBaseServiceHelper erManFileHelper = new HRBaseServiceHelper("hers_ermanfile");
        // The person value from the first lookup is used directly, so the bill id must exist; the
        // second lookup filters only by person, so if the person has several person files, only
        // one of them is returned.
        QFilter personIdFilter = new QFilter("person", "=", personId.get("person"));
        personId =erManFileHelper.queryOriginalOne("employee",new QFilter[]{personIdFilter});
        return personId;
    }
    /**
     * 通过员工id 获取 对应的员工档案**/
    public static DynamicObject queryErmanFileByEmployeeId(long employeeId, String selectFields) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter personFilter = new QFilter("employee", "=", employeeId);
        // Filters by employee only, with no status or primary condition as in
        // getPrimaryErManFileByemployeeId; the caller chooses the fields.
        DynamicObject fileDy = fileServiceHelper.queryOriginalOne(selectFields, personFilter);
        return fileDy;
    }
}
