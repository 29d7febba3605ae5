// Stand-in for the host platform: a bill handed to an operation's validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
