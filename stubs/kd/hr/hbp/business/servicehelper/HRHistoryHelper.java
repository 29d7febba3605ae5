// Stand-in for the host platform: versions in "xxxhis" by "xxx", bo = current id; datastatus -2 deleted, -1 discarded, 0 pending, 1 effective, 2 invalid.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HRHistoryHelper {
    private static final String HIS = "his";

    public static String convertCurrentEntityToHis(String entityName) {
        return entityName + HIS;
    }

    public static String convertHisEntityToCurrent(String hisEntityName) {
        return hisEntityName.endsWith(HIS) ? hisEntityName.substring(0, hisEntityName.length() - HIS.length()) : hisEntityName;
    }

    /** The fields that belong to a version, not to the business data it carries. */
    public static Set<String> getIgnoreKeysSet() {
        return new LinkedHashSet<>(Arrays.asList("id", "vid", "datastatus", "iscurrentversion", "islastversion",
                "isnewbo", "ce", "cedt", "lme", "lmedt", "de", "dedt", "lde", "ldedt", "lee", "leedt", "bred", "bredt",
                "creator", "createtime", "modifier", "modifytime"));
    }

    /** Effective versions; a new filter on each call, since callers chain onto it. */
    public static QFilter getEffectHisFilter() {
        return new QFilter("datastatus", "=", "1");
    }

    /** Pending versions, those that are scheduled to take effect. */
    public static QFilter getScheduleEffectHisFilter() {
        return new QFilter("datastatus", "=", "0");
    }

    /** The version that an event created. */
    public static DynamicObject getHistoryDynamicObject(String hisEntityName, long eventId) {
        DynamicObject[] dys = getHistoryDynamicObjects(hisEntityName, eventId);
        return dys.length == 0 ? null : dys[0];
    }

    public static DynamicObject[] getHistoryDynamicObjects(String hisEntityName, long eventId) {
        return ORM.Store.query(hisEntityName, new QFilter[] {new QFilter("ce", "=", eventId)}, null, -1)
                .toArray(new DynamicObject[0]);
    }

    /** Marks a version effective for the event, with the business effect date and its file id. */
    public static void setEffectHisField(DynamicObject hisDy, long eventId, Date bred, long bredt) {
        hisDy.set("datastatus", "1");
        hisDy.set("iscurrentversion", "1");
        hisDy.set("lme", eventId);
        hisDy.set("lmedt", new Date());
        hisDy.set("bred", bred);
        hisDy.set("bredt", bredt);
    }

    public static void setEffectHisField(DynamicObject[] hisDys, long eventId, Date bred, long bredt) {
        for (DynamicObject hisDy : hisDys) {
            setEffectHisField(hisDy, eventId, bred, bredt);
        }
    }

    /** The current row of a version: its business fields, with the bo as id and the version's id as vid. */
    public static DynamicObject genCurrentDynamicObject(String entityName, DynamicObject hisDy) {
        DynamicObject current = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        HRDynamicObjectUtils.copy(hisDy, current, getIgnoreKeysSet());
        current.set("id", hisDy.getLong("bo"));
        current.set("vid", hisDy.getLong("id"));
        return current;
    }

    public static DynamicObject genCurrentDynamicObject(DynamicObject hisDy) {
        return genCurrentDynamicObject(convertHisEntityToCurrent(hisDy.getDataEntityType().getName()), hisDy);
    }

    public static DynamicObject[] genCurrentDynamicObjects(DynamicObject[] hisDys) {
        return Arrays.stream(hisDys).map(HRHistoryHelper::genCurrentDynamicObject).toArray(DynamicObject[]::new);
    }

    /** A first version of a current row, in the history entity beside it. */
    public static DynamicObject convertCurrentDyToHisDy(String entityName, DynamicObject currentDy) {
        DynamicObject hisDy = new DynamicObject(EntityMetadataCache.getDataEntityType(convertCurrentEntityToHis(entityName)));
        HRDynamicObjectUtils.copy(currentDy, hisDy);
        hisDy.set("id", 0L);
        hisDy.set("bo", currentDy.getPkValue());
        return hisDy;
    }

    /** A new version of the same bo: the old one's business fields, no id, not yet saved. */
    public static DynamicObject getNewDataHisDy(DynamicObject oldHisDy) {
        DynamicObject newHisDy = new DynamicObject(oldHisDy.getDataEntityType());
        HRDynamicObjectUtils.copy(oldHisDy, newHisDy, getIgnoreKeysSet());
        newHisDy.set("id", 0L);
        newHisDy.set("bo", oldHisDy.getLong("bo"));
        return newHisDy;
    }
}
