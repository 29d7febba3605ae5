// Stand-in for the host platform: an entity's type; its reference fields come from references.properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /**
     * Gives only the properties registered so far, not the entity's full field list as the
     * platform does.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }

    @Override
    public String getReferenceEntity(String field) {
        return EntityMetadataCache.getReferenceEntity(getName(), field);
    }

    @Override
    protected IDataEntityProperty newProperty(String key) {
        String refEntity = getReferenceEntity(key);
        return refEntity == null ? super.newProperty(key) : new BasedataProp(this, key, refEntity);
    }
}
