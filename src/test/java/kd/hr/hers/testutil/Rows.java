package kd.hr.hers.testutil;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Puts rows into the host's in-memory store for a test, as the host's data would stand.
 */
public final class Rows {
    private Rows() {
    }

    /** Empties the store and loads the preset settings again. */
    public static void reset() {
        ORM.Store.reset();
    }

    /** Saves a row of the entity from field, value pairs ("id" may be among them) and gives its id. */
    public static long put(String entityName, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy.getLong("id");
    }

    /** The stored row of the entity with that id, or null. */
    public static DynamicObject get(String entityName, long id) {
        return ORM.Store.load(entityName, id);
    }

    /** The stored rows of the entity whose fields equal the given values (field, value pairs), in id order. */
    public static List<DynamicObject> rows(String entityName, Object... fieldValues) {
        QFilter[] filters = new QFilter[fieldValues.length / 2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new QFilter((String) fieldValues[2 * i], "=", fieldValues[2 * i + 1]);
        }
        return ORM.Store.query(entityName, filters, "id", -1);
    }
}
