/*
 * Reads and writes completion-plan records in hers_completeplan: queryComplanData fetches the
 * status, preset and org fields of one plan by id, and saveComplanData creates or updates a plan
 * from a field map and returns the saved id.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryComplanData {


    public static DynamicObject queryComplanData(Long id){

        String fileds = "enable,radiogroupstatus,issyspreset,status,createorg,description";
        HRBaseServiceHelper complanHelper = new HRBaseServiceHelper("hers_completeplan");
        QFilter complanIdFilter = new QFilter("id", "=", id);
        QFilter[] depInfoFilters = {complanIdFilter};
        DynamicObject comPlanInfo = complanHelper.queryOne(fileds, depInfoFilters);
        if(comPlanInfo!=null){
            return comPlanInfo;
        }
        return null;
    }

    public static Long saveComplanData(String id, Map<String, Object> map){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_completeplan");
        DynamicObject dy = helper.generateEmptyDynamicObject();
        // With an id, the empty object is replaced by the stored plan, so its status and enable
        // keep their saved values; the id must parse as a long.
        if (null != id) {
            dy = helper.queryOne(Long.parseLong(id));
        } else {
            // Only new plans get these defaults: status A and enable 1.
            dy.set("status", "A");
            dy.set("enable", "1");
        }
        dy.set("number",map.get("number"));
        dy.set("name",map.get("name"));
        dy.set("createorg", map.get("createorg"));
        dy.set("radiogroupstatus",map.get("radiogroupstatus"));
        dy.set("description",map.get("description"));
        //保存
        DynamicObject obj = (DynamicObject)helper.saveOne(dy);
        return obj.getLong("id");

    }

}
