package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Makes the bills and store rows that the tests run the plug-ins on.
 */
public final class Bills {

    /**
     * A new object of the entity with the values given as name, value pairs.
     */
    public static DynamicObject make(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        // Arguments alternate name, value. An odd count throws on the last name, and a non-String
        // name throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /**
     * Makes the object and stores it at once.
     */
    public static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject obj = make(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Rows are appended after any rows already in the entry, in the order given, and nothing is
     * saved.
     */
    public static DynamicObject withRows(DynamicObject bill, String entry, DynamicObject... rows) {
        for (DynamicObject row : rows) {
            bill.getDynamicObjectCollection(entry).add(row);
        }
        return bill;
    }

    /**
     * What the store holds for the object now.
     */
    public static DynamicObject stored(DynamicObject obj) {
        // Reads by the object's id and entity name, so the object must have been saved.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }
}
