// Stand-in for the host platform's BusinessDataServiceHelper (not its code): loads give fresh
// copies of what was saved in the in-memory store, whole, with nothing marked changed.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return load(type.getName(), "id", new QFilter[] {new QFilter("id", "in", pkArray)});
    }

    /**
     * The selectProperties argument is ignored in this stub, which returns whole objects, whereas
     * the platform loads only the listed properties and the id.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return InMemoryStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = InMemoryStore.find(entityName, new QFilter("id", "=", pk));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Here too selectProperties is ignored.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject obj : InMemoryStore.find(entityName, filters)) {
            loaded.put(obj.getPkValue(), obj);
        }
        return loaded;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
