// Stand-in for the host platform's DynamicProperty (not its code): reads and writes one name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getValue(Object obj) {
        return ((DynamicObject) obj).get(name);
    }

    public void setValue(Object obj, Object value) {
        ((DynamicObject) obj).set(name, value);
    }
}
