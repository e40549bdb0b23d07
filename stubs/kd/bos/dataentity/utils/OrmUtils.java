// Stand-in for the host platform's OrmUtils (not its code): a deep copy of an object.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /**
     * Copies the object, its entry rows and the objects it holds, with nothing marked changed. With
     * clearPrimaryKeyValue the copy and its entry rows have no id.
     */
    public static DynamicObject clone(DynamicObject src, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored here, while the platform copies only the stored properties
        // when it is true.
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (String name : src.getPropertyNames()) {
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = clone(row, onlyDbProperty, clearPrimaryKeyValue);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = clone((DynamicObject) value, onlyDbProperty, false);
            }
            copy.set(name, value);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        copy.getDataEntityState().clearBizChanged();
        return copy;
    }
}
