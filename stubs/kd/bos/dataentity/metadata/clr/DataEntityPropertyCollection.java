// Stand-in for the host platform: the properties of a type, found by name whatever the case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(key)) {
                return property;
            }
        }
        return null;
    }
}
