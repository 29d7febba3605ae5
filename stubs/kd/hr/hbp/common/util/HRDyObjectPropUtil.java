// Stand-in for the host platform: null-safe reads of a (referenced) data entity.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {
    /** The primary key, 0 for a missing object. */
    public static long getId(DynamicObject dy) {
        return dy == null ? 0L : DynamicObject.toLong(dy.getPkValue());
    }

    /** The primary key, null for a missing object. */
    public static Long getIdLongObject(DynamicObject dy) {
        return dy == null ? null : getId(dy);
    }

    /** The (localized) name, "" for a missing object. */
    public static String getName(DynamicObject dy) {
        return getString(dy, "name");
    }

    public static String getString(DynamicObject dy, String property) {
        return dy == null ? "" : dy.getString(property);
    }
}
