// Stand-in for the host platform's data mutex (not its code): one shared lock table keyed by data
// object id, entity key and operation key.
package kd.bos.mutex;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * Takes the lock; false when it is held already.
     */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.add(lockKey(dataObjId, entityKey, operationKey));
    }

    public boolean isLocked(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.contains(lockKey(dataObjId, entityKey, operationKey));
    }

    public void batchRelease(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            LOCKS.remove(lockKey(param.get("dataObjId"), param.get("entityKey"), param.get("operationKey")));
        }
    }

    private static String lockKey(Object dataObjId, Object entityKey, Object operationKey) {
        return dataObjId + "|" + entityKey + "|" + operationKey;
    }
}
