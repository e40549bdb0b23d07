// Replacement of an outside planning helper (not its code), written from its callers.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class PlanOrderHelper {

    /**
     * True when a row of the material's "auxptyentry" affects planning ("isaffectplan") and the
     * aux property holds no value under that row's aux property number.
     */
    public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxproperty) {
        for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectplan")
                    && (auxproperty == null || StringUtils.isBlank(auxproperty.getString(row.getString("auxpty.number"))))) {
                return true;
            }
        }
        return false;
    }
}
