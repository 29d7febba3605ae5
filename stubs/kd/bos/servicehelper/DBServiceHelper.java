// Stand-in for the host platform: ids from the store's one sequence.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return ORM.create().genLongIds(tableName, count);
    }
}
