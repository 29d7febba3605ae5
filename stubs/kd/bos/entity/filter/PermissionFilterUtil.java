// Stand-in for the host platform: the orgs a user may use, which is every org of the store (checks grant).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class PermissionFilterUtil {
    /** The ids of all rows of the org entity that the property points to (bos_org when not known). */
    public static List<Long> getMainOrgIds(BasedataProp orgProp, String entityName) {
        String orgEntity = orgProp == null || orgProp.getBaseEntityId() == null ? "bos_org" : orgProp.getBaseEntityId();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : ORM.Store.query(orgEntity, null, "id", -1)) {
            ids.add(DynamicObject.toLong(org.getPkValue()));
        }
        return ids;
    }

    public static QFilter getMainOrgFilter(BasedataProp orgProp, String entityName) {
        return new QFilter("id", "in", getMainOrgIds(orgProp, entityName));
    }
}
