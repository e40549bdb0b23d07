package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class XPlanOrderChangehelper {

    /**
     * Applies an audited change bill to its plan order. A change of the whole order quantity changes
     * the plan order itself; a part leaves it for a new plan order of that quantity, which is put
     * into planOrderMap for the caller to save. The log, when there is one, turns B.
     */
    public static void dealChangePlanOrder(DynamicObject changeBill, DynamicObject planOrder, DynamicObject log,
            Map<Long, DynamicObject> planOrderMap, MainEntityType planorderType) {
        // With no plan order, nothing changes and the log keeps its status.
        if (planOrder == null) {
            return;
        }
        BigDecimal changeQty = changeBill.getBigDecimal("changeqty");
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        DynamicObject changedOrder = planOrder;
        // compareTo, not equals, so 5 and 5.00 count as the whole order.
        if (changeQty.compareTo(orderQty) != 0) {
            // 拆分：原计划订单扣减变更数量，变更数量生成新计划订单
            changedOrder = OrmUtils.clone(planOrder, false, true);
            Long newId = ORM.create().genLongId(planorderType.getName());
            // The clone gets its own id so it is stored as a second plan order.
            changedOrder.set("id", newId);
            changedOrder.set("orderqty", changeQty);
            changedOrder.set("dropqty", BigDecimal.ZERO);
            planOrder.set("orderqty", orderQty.subtract(changeQty));
            // Only split-off orders go into the map. The original is changed in place.
            planOrderMap.put(newId, changedOrder);
        }
        // An empty change field leaves the order's value as it was.
        if (changeBill.getDate("changedate") != null) {
            changedOrder.set("availabledate", changeBill.getDate("changedate"));
        }
        if (changeBill.getDynamicObject("changtracknumber") != null) {
            changedOrder.set("tracknumber", changeBill.getDynamicObject("changtracknumber"));
        }
        if (changeBill.getDynamicObject("changsupplier") != null) {
            changedOrder.set("supplier", changeBill.getDynamicObject("changsupplier"));
        }
        if (log != null) {
            log.set("changestatus", "B");
        }
    }
}
