// Stand-in for the host platform: data access objects over HRBaseServiceHelper.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {
    public static IHRBaseDao getInstance(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return new IHRBaseDao() {
            @Override
            public DynamicObject getEmptyDynamicObject() {
                return helper.generateEmptyDynamicObject();
            }

            @Override
            public DynamicObject queryOne(Object id) {
                return helper.queryOne(id);
            }

            @Override
            public DynamicObject queryOne(String selectFields, QFilter filter) {
                // The helper's queryOne ignores selectFields in this stub, so the whole row comes
                // back, not only the named fields.
                return helper.queryOne(selectFields, new QFilter[] {filter});
            }

            @Override
            public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
                return helper.queryOriginalCollection(selectFields, filters, orderBy);
            }
        };
    }
}
