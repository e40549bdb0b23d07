// Stand-in for the host platform's database (not its code): one in-memory store, shared by every
// service helper, holding copies of saved objects by entity name and id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    public static synchronized void clear() {
        TABLES.clear();
    }

    /**
     * Gives the object and each of its entry rows that has no id one from the sequence of ORM.
     */
    public static void giveIds(DynamicObject obj) {
        eachRow(obj, row -> {
            if (row.get("id") == null) {
                row.set("id", ORM.create().genLongId(row.getDataEntityType().getName()));
            }
        });
    }

    /**
     * Stores a copy under the object's entity name; the object then has nothing marked changed.
     */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), OrmUtils.clone(obj, false, false));
        eachRow(obj, row -> row.getDataEntityState().clearBizChanged());
    }

    /**
     * Fresh copies of the saved objects that match every filter (null for none).
     */
    public static synchronized List<DynamicObject> find(String entityName, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entityName).values()) {
            if (matches(obj, filters)) {
                found.add(OrmUtils.clone(obj, false, false));
            }
        }
        return found;
    }

    public static synchronized int delete(String entityName, QFilter... filters) {
        int before = table(entityName).size();
        table(entityName).values().removeIf(obj -> matches(obj, filters));
        return before - table(entityName).size();
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    private static void eachRow(DynamicObject obj, Consumer<DynamicObject> action) {
        action.accept(obj);
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    eachRow(row, action);
                }
            }
        }
    }
}
