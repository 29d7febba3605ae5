// Stand-in for the host platform: null-safe object checks.
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
