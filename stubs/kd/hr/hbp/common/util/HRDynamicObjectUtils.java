// Stand-in for the host platform: copies values between data entities by property name.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {
    /** Every value but the primary key. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.singleton("id"));
    }

    /** Every value but the ignored ones; entries are copied row by row. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            if (ignoreKeys.contains(value.getKey())) {
                continue;
            }
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), target);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
                    copy(row, copy);
                    rows.add(copy);
                }
                v = rows;
            }
            target.set(value.getKey(), v);
        }
    }
}
