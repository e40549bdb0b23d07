// Stand-in for the host platform's QueryServiceHelper (not its code): flat rows over the in-memory
// store, each selected value under its alias or path; a path into an entry collection gives one row
// per entry row.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] fields = selectFields.split(",");
        for (DynamicObject obj : InMemoryStore.find(entityName, filters)) {
            String entry = null;
            for (String field : fields) {
                String path = field.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(entityName);
                for (String field : fields) {
                    String[] pathAndAlias = field.trim().split("\\s+");
                    String path = pathAndAlias[0];
                    boolean inEntry = entry != null && path.startsWith(entry + ".");
                    row.set(pathAndAlias[pathAndAlias.length - 1], inEntry ? entryRow.get(path.substring(entry.length() + 1)) : obj.get(path));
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
        return new DataSet(query(entityName, selectFields, filters));
    }
}
