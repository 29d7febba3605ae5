// Stand-in for the host platform: entity metadata, the fields known to each entity's type.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class HREntityHelper {
    public static Map<String, IDataEntityProperty> getAllFields(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAllFields();
    }

    public static DynamicProperty getFieldProperty(String entityName, String field) {
        return (DynamicProperty) EntityMetadataCache.getDataEntityType(entityName).getProperty(field);
    }

    /** The table of an entity: "t_" and the entity name. */
    public static String getTableName(String entityName) {
        return "t_" + entityName;
    }
}
