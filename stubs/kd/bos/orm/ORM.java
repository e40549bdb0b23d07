// Stand-in for the host platform's ORM (not its code): new objects and the id sequence.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    /**
     * The name may be an entry's, as "bill.entry".
     */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return SEQUENCE.incrementAndGet();
    }
}
