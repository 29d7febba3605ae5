// Stand-in for the host platform: collection checks.
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
