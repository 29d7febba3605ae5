/*
 * Writes a transfer application's id and number back onto intention transfer bills, and can also
 * set their intention status. The bills are loaded by id in one query, changed in memory, and then
 * saved with one update call.
 */
package kd.hr.hers.business.transfer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 意向调动回写申请调动单工具类
 */
public class TranIntenWriteBackUtil {
    public static void writeBackInten(List<Long> intenBillIds, Map<Long, Long> transferBillIdMap,
                                      Map<Long, String> transferBillNoMap, String intenStatus) {
        if (intenBillIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_tranintentionbill");
        QFilter idFilters = new QFilter("id", "in", intenBillIds);
        DynamicObject[] billObjects = helper.query("applybillid,applybillno,intentionstatus",
                new QFilter[]{idFilters});
        for (DynamicObject billObject : billObjects) {
            Long id = billObject.getLong("id");

            // The id and number are looked up by each intention bill's own id, so both maps must
            // be keyed by intention bill id.
            billObject.set("applybillid", transferBillIdMap.get(id));
            billObject.set("applybillno", transferBillNoMap.get(id));
            // An empty status leaves intentionstatus as it is and keeps the mapped link.
            if (!HRStringUtils.isEmpty(intenStatus)) {
                billObject.set("intentionstatus", intenStatus);
                // Status "B" replaces the link just set with id 0 and an empty number, so the bill
                // ends up unlinked.
                if (HRStringUtils.equals("B", intenStatus)) {
                    billObject.set("applybillid", 0L);
                    billObject.set("applybillno", "");
                }
            }
        }
        helper.update(billObjects);
    }
}
