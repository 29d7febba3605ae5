// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    IDataEntityProperty getProperty(String name);

    void deleteEntryData(String entryName);
}
