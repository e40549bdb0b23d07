package kd.mmc.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Change logs ("mrp_xplanorderlog") of plan order change bills: status A is written at save, B
 * once audit applied the change.
 */
public class XPlanOrderChangeLoghelper {

    /** 变更单字段 */
    private static final String[] CHANGE_BILL_FIELDS = { "sourceid", "changetype", "changeqty", "changedate",
            "changtracknumber", "changsupplier", "reason" };

    /** 计划订单变更前字段 */
    private static final String[] PLAN_ORDER_FIELDS = { "orderqty", "availabledate", "tracknumber", "supplier" };

    /**
     * A new log of the change bill, with the plan order's values before the change (empty when the
     * plan order is null).
     */
    public static DynamicObject makeUpXPlanorderChangeLog(String changestatus, DynamicObject changeBill, DynamicObject planOrder) {
        // The log is created but not saved here; saving it is the caller's.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_xplanorderlog");
        log.set("xbillid", changeBill.getPkValue());
        log.set("changestatus", changestatus);
        // The log uses the change bill's own field names.
        for (String field : CHANGE_BILL_FIELDS) {
            log.set(field, changeBill.get(field));
        }
        // With no plan order, the before-change fields stay unset.
        if (planOrder != null) {
            for (String field : PLAN_ORDER_FIELDS) {
                log.set(field, planOrder.get(field));
            }
        }
        return log;
    }

    public static String getSelectXPlanOrderRLogFields() {
        // This is built from the same arrays that makeUpXPlanorderChangeLog copies, so the select
        // list and the written fields stay in step.
        return "id,xbillid,changestatus," + String.join(",", CHANGE_BILL_FIELDS) + "," + String.join(",", PLAN_ORDER_FIELDS);
    }
}
