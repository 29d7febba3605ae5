// Stand-in for the host platform: reads and writes one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyEntryDynamicObject(entityName);
    }

    /** An object of the entity with one field set, as a reference to a known row. */
    public DynamicObject generateDynamicObject(Object value, String field) {
        DynamicObject dy = generateEmptyDynamicObject();
        dy.set(field, value);
        return dy;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(entryName));
        dy.set("id", 0L);
        return dy;
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryName) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entryName), dy);
    }

    // ---- writes

    public Object saveOne(DynamicObject dy) {
        ORM.Store.save(target(dy), dy);
        return dy;
    }

    public Object[] save(DynamicObject[] dys) {
        if (dys == null) {
            return new Object[0];
        }
        for (DynamicObject dy : dys) {
            ORM.Store.save(target(dy), dy);
        }
        return dys;
    }

    public Object[] save(DynamicObjectCollection dys) {
        return save(dys.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject dy) {
        ORM.Store.save(target(dy), dy);
    }

    /** An object is saved as the entity of its own type (a quit file through the bill's helper). */
    private String target(DynamicObject dy) {
        return dy.getDataEntityType() == null ? entityName : dy.getDataEntityType().getName();
    }

    public void update(DynamicObject[] dys) {
        save(dys);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            ORM.Store.delete(entityName, id);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        ORM.Store.deleteWhere(entityName, filters);
    }

    // ---- objects of the entity, references as nested objects

    private DynamicObject[] rows(QFilter[] filters, String orderBy, int limit) {
        return ORM.Store.query(entityName, filters, orderBy, limit).toArray(new DynamicObject[0]);
    }

    private static QFilter[] idFilter(Object id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }

    private static DynamicObject one(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return rows(filters, null, -1);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return rows(filters, orderBy, -1);
    }

    /**
     * The field list is ignored here and in every overload below that takes selectFields but goes
     * through rows, so whole rows come back, whereas the platform loads only the named fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return rows(filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return rows(filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return rows(filters, orderBy, top);
    }

    public DynamicObject queryOne(Object id) {
        return one(rows(idFilter(id), null, 1));
    }

    public DynamicObject queryOne(String selectFields, Object id) {
        if (id instanceof QFilter) {
            return one(rows(new QFilter[] {(QFilter) id}, null, 1));
        }
        return one(rows(idFilter(id), null, 1));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return one(rows(filters, null, 1));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return one(rows(filters, null, 1));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return one(rows(filters, orderBy, 1));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return one(rows(new QFilter[] {filter}, null, 1));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return one(rows(filters, null, 1));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return rows(new QFilter[] {filter}, null, -1);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return rows(filters, null, -1);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return ORM.Store.query(entityName, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = ORM.Store.load(entityName, DynamicObject.toLong(id));
            if (row != null) {
                found.add(row);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return rows(new QFilter[] {filter}, null, 1).length > 0;
    }

    public boolean isExists(QFilter[] filters) {
        return rows(filters, null, 1).length > 0;
    }

    public int count(String entityName, QFilter[] filters) {
        return ORM.Store.query(entityName, filters, null, -1).size();
    }

    // ---- flat rows keyed by the selected names

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return ORM.Store.queryFlat(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return ORM.Store.queryFlat(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object id) {
        QFilter[] filters = id instanceof QFilter ? new QFilter[] {(QFilter) id} : idFilter(id);
        return queryOriginalOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = ORM.Store.queryFlat(entityName, selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
