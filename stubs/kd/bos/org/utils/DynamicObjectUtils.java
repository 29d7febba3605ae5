// Stand-in for the host platform: copies the values of one data entity into another.
package kd.bos.org.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DynamicObjectUtils {
    /** Copies the values whose field the target's type has, all but the id. */
    public static void copy(DynamicObject source, DynamicObject target) {
        Set<String> ignore = new HashSet<>();
        ignore.add("id");
        for (String key : source.getValues().keySet()) {
            if (target.getDynamicObjectType().getProperty(key) == null) {
                ignore.add(key);
            }
        }
        HRDynamicObjectUtils.copy(source, target, ignore);
    }
}
