package kd.mmc.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    /**
     * The object's id, 0 for no object.
     */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        // Returns 0 instead of null, so callers can unbox and compare without a null check.
        return obj == null ? 0L : obj.getLong("id");
    }
}
