/*
 * Writes operation-event rows for person records and retires older events. addNewEvent and
 * addNewDeleteOpEvent build the same record with source, user, time, eventcls "1" and status "1"
 * and return the generated id; they differ only in operatetype, "1" for add and "4" for delete.
 * deleteEventByBoId sets status "-2" on every other event with the same sourcebo. Callers should
 * create the new event first and pass its id, so that event stays valid.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外部人员新增新操作事件服务
 *
 */
public class PersonFileOpEventService {

    /**
     * Created eagerly; the class has no instance fields, so the shared instance carries no state
     * between calls.
     */
    private static final PersonFileOpEventService personFileOpEventService = new PersonFileOpEventService();

    public static PersonFileOpEventService getInstance() {
        return personFileOpEventService;
    }

    /**
     * 新增新的操作事件
     * @param entityName 操作事件实体名称
     * @param sourceEntity 来源实体
     * @param sourceBo 来源bo
     * return 新增记录的ID
     */
    public Long addNewEvent(String entityName, String sourceEntity, long sourceBo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();

        // The id is generated before saving so it can be set on the row and returned to the caller
        // without reading it back.
        long eventId = ORM.create().genLongId(entityName);

        eventDy.set("id", eventId);

        // 来源于外部人员
        eventDy.set("sourceapp", "hers");
        eventDy.set("sourceentity", sourceEntity);
        eventDy.set("sourcebo", sourceBo);

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // One Date value is used for operatedate, createtime and modifytime, so all three match
        // exactly.
        Date sysDate = new Date();

        // 操作类型 = 1新增
        eventDy.set("operatetype", "1");
        eventDy.set("operateuser", userId);
        eventDy.set("operatedate", sysDate);
        // 事件的分类
        eventDy.set("eventcls", "1");
        // 状态 = 1有效
        eventDy.set("status", "1");
        eventDy.set("creator", userId);
        eventDy.set("createtime", sysDate);
        eventDy.set("modifier", userId);
        eventDy.set("modifytime", sysDate);

        serviceHelper.saveOne(eventDy);
        return eventId;
    }

    /**
     * 将entityName下的sourceBo相同且eventId不同的事件状态置为无效
     * @param entityName
     * @param boId
     * @param newEventId
     */
    public void deleteEventByBoId(String entityName, long boId, long newEventId){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("sourcebo", "=", boId);
        // Excluding newEventId keeps the event just created valid. For example, events 1, 2 and 3
        // with sourcebo 9 and newEventId 3 leave event 3 at "1" and set events 1 and 2 to "-2".
        QFilter currentEventFilter = new QFilter("id", "!=", newEventId);
        QFilter[] filters = new QFilter[]{filter, currentEventFilter};
        String selectPro = "status";
        // Only status is queried, because it is the only field changed here.
        DynamicObject[] effectHisDys = hrBaseServiceHelper.query(selectPro, filters);

        if(effectHisDys == null || effectHisDys.length < 1 || effectHisDys[0] == null){
            return;
        }

        // 将操作事件置为无效状态
        for(DynamicObject dy : effectHisDys) {
            dy.set("status", "-2");
        }
        hrBaseServiceHelper.update(effectHisDys);
    }

    /**
     * 新增外部人员删除事件
     * @param entityName
     * @param sourceEntity
     * @param sourceBo
     * @return
     */
    public Long addNewDeleteOpEvent(String entityName, String sourceEntity, long sourceBo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();

        long eventId = ORM.create().genLongId(entityName);

        eventDy.set("id", eventId);

        // 来源于外部人员
        eventDy.set("sourceapp", "hers");
        eventDy.set("sourceentity", sourceEntity);
        eventDy.set("sourcebo", sourceBo);

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysDate = new Date();

        // 操作类型 = 4删除
        eventDy.set("operatetype", "4");
        eventDy.set("operateuser", userId);
        eventDy.set("operatedate", sysDate);
        // 事件的分类
        eventDy.set("eventcls", "1");
        // 状态 = 1有效
        eventDy.set("status", "1");
        eventDy.set("creator", userId);
        eventDy.set("createtime", sysDate);
        eventDy.set("modifier", userId);
        eventDy.set("modifytime", sysDate);

        serviceHelper.saveOne(eventDy);
        return eventId;
    }
}
