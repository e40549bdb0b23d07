// Stand-in for the host platform's DataEntityState (not its code): the properties set since the
// object was made, loaded or saved.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {

    private final Map<String, IDataEntityProperty> changed = new LinkedHashMap<>();

    void changed(String name) {
        changed.putIfAbsent(name, new DynamicProperty(name));
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        return new ArrayList<>(changed.values());
    }

    public void clearBizChanged() {
        changed.clear();
    }
}
