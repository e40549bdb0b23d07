// Stand-in for the host platform's EntityMetadataCache (not its code): types by name and one fixed
// table id per entity name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    private static final Map<String, Long> TABLE_IDS = new HashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static synchronized TableDefine loadMainTableDefine(String entityName) {
        return new TableDefine(TABLE_IDS.computeIfAbsent(entityName, k -> 1000L + TABLE_IDS.size()));
    }
}
