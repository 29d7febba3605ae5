/*
 * Static entry points for personnel file operations, each passing its arguments unchanged to the
 * singleton from ERFileService.getInstance() or PersonFileService.getInstance() and handing back
 * any result. The helper holds no state and adds no checks, so null maps, unknown event ids and
 * failures are handled, or not, by those services. Effect, discard, delete and unaudit of a
 * personnel file are keyed by an event id plus an event strategy string.
 */
package kd.hr.hers.business.file.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.file.service.ERFileService;
import kd.hr.hers.business.file.service.PersonFileService;

/**
 * 人事档案通用服务帮助类
 *
 */
public class ERFileMServiceHelper {

    /**
     * 人事档案校验
     */
    public static Map<String, Map<String, Object>> validateERFile(Map<String, DynamicObject[]> map) {
        return ERFileService.getInstance().validate(map);
    }

    /**
     * 人事档案新增
     */
    public static Long addNewERFile(Map<String, DynamicObject[]> map) {
        return ERFileService.getInstance().addNew(map);
    }

    /**
     * 人事档案修改
     */
    public static void updateERFile(Map<String, DynamicObject[]> map) {
        // This overload takes no event and calls update, while the overload below calls doUpdate
        // with an event id and strategy, so choosing an overload picks a different service method.
        ERFileService.getInstance().update(map);
    }

    /**
     * 人事档案修改
     *
     * @param eventId 事件rowID
     */
    public static void updateERFile(long eventId, String eventStrategy, Map<String, DynamicObject[]> map) {
        ERFileService.getInstance().doUpdate(eventId, eventStrategy, map);
    }

    /**
     * 人事档案生效
     */
    public static Long effectERFile(long eventId, String eventStrategy) {
        return ERFileService.getInstance().effect(eventId, eventStrategy);
    }

    /**
     * 创建并生效一份档案
     */
    public static Long saveAndEffectERFile(long eventId, Map<String, DynamicObject[]> map, String operationType, String eventStrategy) {
        // Arguments go through in the same order: eventId first, then the map, then operationType,
        // with eventStrategy last.
        return ERFileService.getInstance().saveAndEffectERFile(eventId, map, operationType, eventStrategy);
    }

    /**
     * 人事档案作废
     */
    public static void discardERFile(long eventId, String eventStrategy) {
        ERFileService.getInstance().discard(eventId, eventStrategy);
    }

    /**
     * 人事档案删除
     */
    public static void deleteERFile(long eventId, String eventStrategy) {
        ERFileService.getInstance().delete(eventId, eventStrategy);
    }

    /**
     * 人事档案彻底删除
     */
    public static void deleteERFileByPhysical(long eventId, String eventStrategy) {
        // Takes the same arguments as deleteERFile and differs only in calling deleteByPhysical.
        ERFileService.getInstance().deleteByPhysical(eventId, eventStrategy);
    }

    /**
     * 人事档案反审核
     */
    public static void unAuditERFile(long eventId, String eventStrategy) {
        ERFileService.getInstance().unAudit(eventId, eventStrategy);
    }

    /**
     * 新增人员档案(PersonFileService.addNewPersonFile)
     */
    public static Object[] addNewPersonFile(Map<String, DynamicObject[]> map) {
        return PersonFileService.getInstance().addNewPersonFile(map);
    }

    /**
     * 作废人员档案(PersonFileService.discardPersonFile)
     */
    public static void discardPersonFile(String entityName, long oldEventId, long newEventId) {
        // oldEventId and newEventId are both long, so a swap at the call site compiles and is
        // passed on unchecked.
        PersonFileService.getInstance().discardPersonFile(entityName, oldEventId, newEventId);
    }

    /**
     * 生效人员档案(PersonFileService.effectPersonFile)
     */
    public static void effectPersonFile(String entityName, long eventId) {
        PersonFileService.getInstance().effectPersonFile(entityName, eventId);
    }

    /**
     * 删除人员档案(PersonFileService.deletePersonFile)
     */
    public static void deletePersonFile(String entityName, long oldEventId, long newEventId) {
        PersonFileService.getInstance().deletePersonFile(entityName, oldEventId, newEventId);
    }
}
