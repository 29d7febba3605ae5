// Stand-in for the host platform: null-safe object checks.
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    /** References count as equal when they point to the same row. */
    public static boolean equals(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
