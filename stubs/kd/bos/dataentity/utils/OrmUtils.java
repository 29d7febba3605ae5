// Stand-in for the host platform: a deep copy of a data entity.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /**
     * A new object of the same type with the same values; entry rows are copied too, referenced
     * objects are shared. Entities are schemaless here, so every property counts as a stored one.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            Object v = value.getValue();
            if (clearPrimaryKeyValue && "id".equals(value.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copy.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                v = copy;
            }
            target.getValues().put(value.getKey(), v);
        }
        return target;
    }
}
