// Stand-in for the host platform: a property of a schemaless type, typed by the first value set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;
    private Class<?> propertyType;

    public DynamicProperty(DynamicObjectType parent, String name, Class<?> propertyType) {
        this.parent = parent;
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        // The property's own name serves as its display name here, while the platform gives the
        // caption set in the entity's metadata.
        return new LocaleString(name);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType == null ? String.class : propertyType;
    }

    void learnType(Class<?> type) {
        if (propertyType == null && type != null) {
            propertyType = type;
        }
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
