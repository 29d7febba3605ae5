// Stand-in for the host platform: a form's data model; values and entry rows live in one data entity of the form's entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(String entityName) {
        DynamicObjectType type = entityName == null
                ? new DynamicObjectType("") : EntityMetadataCache.getDataEntityType(entityName);
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // Only the value is set here, whereas the platform's model also raises the form's
        // property-changed events.
        dataEntity.set(name, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return dataEntity.getDynamicObjectType().getProperty(name);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }
}
