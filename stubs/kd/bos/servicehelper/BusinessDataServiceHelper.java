// Stand-in for the host platform: loads of whole entity objects from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * Ignores selectFields, which the platform uses to limit the loaded fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.Store.query(entityName, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return ORM.Store.load(entityName, DynamicObject.toLong(pk));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName, selectFields);
    }
}
