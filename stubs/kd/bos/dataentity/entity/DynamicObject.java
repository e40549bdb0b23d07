// Stand-in for the host platform's DynamicObject (not its code): values by property name, no schema.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    /**
     * The value set under the name; else for "x_id" the id of the object held in "x" (0L when "x"
     * is empty); else a dotted path walks through held objects, null where a step is empty.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            DynamicObject held = (DynamicObject) values.get(name.substring(0, name.length() - 3));
            return held == null ? Long.valueOf(0L) : held.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject held = (DynamicObject) values.get(name.substring(0, dot));
            return held == null ? null : held.get(name.substring(dot + 1));
        }
        // A name that is set nowhere gives null here, where the platform throws for a property its
        // type lacks.
        return null;
    }

    public void set(String name, Object value) {
        // Any name is accepted here; the platform rejects a property its type does not define.
        values.put(name, value);
        state.changed(name);
    }

    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * An unset collection is created, kept and returned empty.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }
}
