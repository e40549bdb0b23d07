// Stand-in for the host platform's BFTrackerServiceHelper (not its code): reads the links saved in
// the in-memory store as "botp_billtracker" (stableid, sbillid, tbillid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class BFTrackerServiceHelper {

    /**
     * The target links of the bills of the entity, grouped by source bill id.
     */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Long tableId = EntityMetadataCache.loadMainTableDefine(entityNumber).getTableId();
        Map<Long, List<BFRow>> targets = new HashMap<>();
        for (DynamicObject link : InMemoryStore.find("botp_billtracker",
                new QFilter("stableid", "=", tableId), new QFilter("sbillid", "in", billIds))) {
            // Each link gives an empty BFRow here; the platform's rows carry the linked ids.
            targets.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>()).add(new BFRow());
        }
        return targets;
    }
}
