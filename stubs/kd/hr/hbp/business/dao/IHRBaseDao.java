// Stand-in for the host platform: the data access object of one entity.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    DynamicObject getEmptyDynamicObject();

    DynamicObject queryOne(Object id);

    DynamicObject queryOne(String selectFields, QFilter filter);

    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);
}
