// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Class<?> getPropertyType();

    void setValue(DynamicObject dataEntity, Object value);
}
