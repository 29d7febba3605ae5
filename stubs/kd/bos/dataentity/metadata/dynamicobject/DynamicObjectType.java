// Stand-in for the host platform: a schemaless type, its name and the properties set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** The entity that a reference field of this type points to, or null for a plain field. */
    public String getReferenceEntity(String field) {
        return null;
    }

    /** Adds the property when it is new, typed by the value; the key is the lower-case name. */
    public synchronized IDataEntityProperty registerProperty(String propertyName, Object value) {
        String key = propertyName.toLowerCase(Locale.ROOT);
        IDataEntityProperty property = properties.get(key);
        if (property == null) {
            property = newProperty(key);
            properties.add(property);
        }
        if (property instanceof DynamicProperty && value != null) {
            ((DynamicProperty) property).learnType(typeOf(value));
        }
        return property;
    }

    protected IDataEntityProperty newProperty(String key) {
        return new DynamicProperty(this, key, null);
    }

    private static Class<?> typeOf(Object value) {
        if (value instanceof DynamicObject) {
            return DynamicObject.class;
        }
        if (value instanceof ILocaleString) {
            return ILocaleString.class;
        }
        if (value instanceof java.util.Date) {
            return java.util.Date.class;
        }
        return value.getClass();
    }
}
