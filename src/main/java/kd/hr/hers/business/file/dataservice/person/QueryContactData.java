/*
 * Reads a person's contact details, either the current record or the latest history record that is
 * not excluded by its status. Both methods are static and each filters on person.id.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryContactData {

    /**
     * 查询联系信息
     * @param personId
     * @return
     */
    public static   DynamicObject queryPerContactInfo(Long personId){

            // The current record is read from hers_percontact_rp with this fixed field list, and
            // the result is returned as queried whichever branch below runs, so callers get null
            // when the query yields none.
            String fileds = "phone,otherphone,busemail,peremail,workphone," +
                    "homeaddress,liveaddress,commuaddress,postcode,telephone," +
                    "e1name,e2name,e1relation,e1phone,e2relation," +
                    "e2phone,yunzhijia,wechat,qq,blog," +
                    "facebook,whatsapp,skype,linkin,twitter," +
                    "google,sysname,fax,live,home," +
                    "commu";
            HRBaseServiceHelper percontactHelper = new HRBaseServiceHelper("hers_percontact_rp");
            QFilter percontactIdFilter = new QFilter("person.id", QCP.equals, personId);
            QFilter[] percontactIdFilters = {percontactIdFilter};
            DynamicObject percontact = percontactHelper.queryOne(fileds, percontactIdFilters);
        if (percontact != null) {
            return percontact;
        } else {
            return null;
        }
    }
    /**
     * 查询最新一条联系信息历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static   DynamicObject queryPerContactHis(String selectFields,Long personId){
            HRBaseServiceHelper percontactHelper = new HRBaseServiceHelper("hers_percontacthis");
        // Sorting bsed descending with a limit of 1 keeps only the newest history row, after rows
        // whose datastatus is "-1" or "-2" are excluded; callers choose the selected fields and
        // must include any they read.
        String orders="bsed desc";
        QFilter personFilter = new QFilter("person.id", QCP.equals, personId);
        String[] status={"-1","-2"};
        QFilter statusFilter = new QFilter("datastatus",QCP.not_in,status);
        personFilter.and(statusFilter);
        DynamicObject[] percontactDys = percontactHelper.query(selectFields,new QFilter[]{personFilter},orders,1);
        // A null or empty result array gives null.
        DynamicObject dy=percontactDys!=null&&percontactDys.length>0?percontactDys[0]:null;
        return dy;
        }
}
