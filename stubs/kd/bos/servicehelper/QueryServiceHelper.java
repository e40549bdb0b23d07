// Stand-in for the host platform's QueryServiceHelper (not its code): flat rows over the in-memory
// store, each selected value under its alias or path; a path into an entry collection gives one row
// per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // each selected field as {path, alias}; the alias is the path when none is given
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            fields.add(new String[] {pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
        }
        for (DynamicObject obj : InMemoryStore.find(entityName, filters)) {
            String entry = null;
            for (String[] field : fields) {
                int dot = field[0].indexOf('.');
                if (dot > 0 && obj.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field[0].substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(entityName);
                for (String[] field : fields) {
                    boolean inEntry = entry != null && field[0].startsWith(entry + ".");
                    row.set(field[1], inEntry ? entryRow.get(field[0].substring(entry.length() + 1)) : obj.get(field[0]));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !InMemoryStore.find(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        // orderBys is ignored, so rows come in saving order; the platform sorts by it.
        return new DataSet(query(entityName, selectFields, filters));
    }
}
