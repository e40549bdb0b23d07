// Stand-in for the host platform's DeleteServiceHelper (not its code).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class DeleteServiceHelper {

    /**
     * Removes the matching objects from the in-memory store; returns how many.
     */
    public static int delete(String entityName, QFilter[] filters) {
        return InMemoryStore.delete(entityName, filters);
    }
}
