/*
 * Provides singleton time-sequence services for the retirement info entity and, in a nested class,
 * for the person file entity, each bound to its history and current entity names. It also discards
 * the history written for a batch of retirement apply bills. It does this by finding the events
 * with status "0" for those bills and passing each event id to PersonnelChangeService.
 */
package kd.hr.hers.business.retire.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;

public class RetireEventService extends TimeSeqAttachService {

    private RetireEventService(String hisEntityName, String entityName) {
        super(hisEntityName, entityName);

    }

    /**
     * Built once when the class loads and shared by every caller of getInstance.
     */
    private static final RetireEventService instance = new RetireEventService("hers_retirefileinfohis", "hers_retirefileinfo");

    public static RetireEventService getInstance() {
        return instance;
    }


    /**
     * 人员档案
     */
    public static class ErManFileService extends TimeSeqAttachService {
        private static final String PAGE_ERMAN = "hers_ermanfile";
        private static final String PAGE_ERMAN_HIS = "hers_ermanfilehis";

        private ErManFileService(String hisEntityName, String entityName) {
            super(hisEntityName, entityName);

        }

        private static final ErManFileService instance = new ErManFileService(PAGE_ERMAN_HIS, PAGE_ERMAN);

        public static ErManFileService getInstance() {
            return instance;
        }

    }

    public static void batchDiscardRetire(DynamicObject[] bills) {
        // An empty array returns before any query runs.
        if (bills.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<Long>(bills.length);
        for (DynamicObject bill : bills) {
            // The cast requires each bill's primary key to be a Long.
            billIds.add((Long) bill.getPkValue());
        }
        HRBaseServiceHelper retireEventHelper = new HRBaseServiceHelper("hers_retireevent");
        // 查出到所有作废事件
        DynamicObject[] events = RetireEventHelper.getEventsByBills(billIds, "0", retireEventHelper, "hers_retireapplybill");


        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        // One discard call per event, so a bill with several status "0" events has each of them
        // discarded.
        for (DynamicObject event : events) {
            changeService.discardHisForRetireApplyBill((Long) event.getPkValue());
        }
    }

}
