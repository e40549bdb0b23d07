/*
 * Exercises change bills that alter one plan order each, linked by sourceid: save writes a change
 * log, the validator checks type, dates, track number, supplier and quantity, audit applies the
 * change, and delete removes logs. The log entity is keyed by xbillid, snapshots the plan order
 * and keeps changestatus A until audit turns it to B. Bills from change are unsaved with status A,
 * and each planOrder call saves a new plan order, so bills that must share one take it from a
 * single call.
 */
package kd.mmc.mrp.opplugin.planexecute;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.example.PluginHost;

class XPlanOrderChangeTest {

    /**
     * Dates count whole days of milliseconds from the epoch, as change does, so day 5 falls before
     * DAY_10 and day 12 after it.
     */
    private static final Date DAY_10 = new Date(10 * 86400000L);

    private static final DynamicObject TRACK_1 = make("bd_tracknumber", "id", 1L);

    private static final DynamicObject SUPPLIER_1 = make("bd_supplier", "id", 11L);

    /**
     * Every plan order has no dropped quantity, becomes available on DAY_10 and uses track number
     * 1 and supplier 11, the values the date, track and supplier rules compare against.
     */
    private static DynamicObject planOrder(String orderQty) {
        return saved("mrp_planorder", "orderqty", new BigDecimal(orderQty), "dropqty", BigDecimal.ZERO, "availabledate", DAY_10,
                "tracknumber", TRACK_1, "supplier", SUPPLIER_1);
    }

    /**
     * As the validator messages below show, changetype A must move the date earlier, B later, and
     * D must change track number and supplier; C only meets the quantity rule in these tests.
     */
    private static DynamicObject change(DynamicObject planOrder, String type, String qty, int day) {
        return make("mrp_xplanorder", "sourceid", planOrder.getPkValue(), "changetype", type, "changeqty", new BigDecimal(qty),
                "changedate", new Date(day * 86400000L), "billstatus", "A");
    }

    /**
     * Loads the logs written for one change bill, matched on xbillid.
     */
    private static DynamicObject[] logs(DynamicObject bill) {
        return BusinessDataServiceHelper.load("mrp_xplanorderlog", "id", new QFilter("xbillid", "=", bill.getPkValue()).toArray());
    }

    @Test
    void saveWritesOneLogWithStatusA() {
        DynamicObject planOrder = planOrder("100");
        DynamicObject bill = change(planOrder, "A", "40", 5);
        // Saving the same bill twice with a new reason must update its single log rather than add
        // a second one.
        PluginHost.runOperation(new XPlanOrderChangeSaveOp(), "save", bill);
        bill.set("reason", "again");
        PluginHost.runOperation(new XPlanOrderChangeSaveOp(), "save", bill);

        DynamicObject[] logs = logs(bill);
        assertEquals(1, logs.length);
        assertEquals("A", logs[0].getString("changestatus"));
        assertEquals("again", logs[0].getString("reason"));
        // Besides the change quantity, the log copies the plan order's quantity and availability
        // date as they stood at save.
        assertEquals(new BigDecimal("40"), logs[0].getBigDecimal("changeqty"));
        assertEquals(new BigDecimal("100"), logs[0].getBigDecimal("orderqty"));
        assertEquals(DAY_10, logs[0].getDate("availabledate"));
    }

    @Test
    void appliedLogIsKeptAndTheRestOfTheBatchSaved() {
        // applied already has a log in status B; saving it beside fresh must leave that log alone
        // and still log fresh, so the applied bill does not stop the batch.
        DynamicObject applied = saved("mrp_xplanorder", "sourceid", planOrder("100").getPkValue(), "changetype", "C");
        saved("mrp_xplanorderlog", "xbillid", applied.getPkValue(), "changestatus", "B");
        DynamicObject fresh = change(planOrder("100"), "C", "10", 5);
        PluginHost.runOperation(new XPlanOrderChangeSaveOp(), "save", applied, fresh);
        assertEquals("A", logs(fresh)[0].getString("changestatus"));
        assertEquals(1, logs(applied).length);
        assertEquals("B", logs(applied)[0].getString("changestatus"));
    }

    @Test
    void validatorRules() {
        // One plan order of 70 is shared so the quantity rule works on the batch total: first
        // claims 50, over adds 30 for 80, above 70 minus 0 dropped, while the later bills claim 0.
        DynamicObject planOrder = planOrder("70");
        // open is a saved change still in status A on another plan order; onOpen points at that
        // same plan order and so is refused on save.
        DynamicObject open = saved("mrp_xplanorder", "sourceid", planOrder("100").getPkValue(), "billstatus", "A");
        DynamicObject onOpen = change(planOrder("100"), "C", "1", 5);
        onOpen.set("sourceid", open.get("sourceid"));
        DynamicObject first = change(planOrder, "C", "50", 5);
        DynamicObject over = change(planOrder, "C", "30", 5);
        DynamicObject noType = change(planOrder, " ", "0", 5);
        // Day 10 equals the plan order date and day 9 precedes it, so earlier and later changes
        // need strictly earlier or strictly later dates.
        DynamicObject earlierNotBefore = change(planOrder, "A", "0", 10);
        DynamicObject laterNotAfter = change(planOrder, "B", "0", 9);
        DynamicObject sameTrack = change(planOrder, "D", "0", 5);
        sameTrack.set("changtracknumber", TRACK_1);
        // sameSupplier changes the track number but keeps supplier 11, so only the supplier
        // message appears; moved changes both and passes.
        DynamicObject sameSupplier = change(planOrder, "D", "0", 5);
        sameSupplier.set("changtracknumber", make("bd_tracknumber", "id", 2L));
        sameSupplier.set("changsupplier", SUPPLIER_1);
        DynamicObject moved = change(planOrder, "D", "0", 5);
        moved.set("changtracknumber", make("bd_tracknumber", "id", 2L));
        moved.set("changsupplier", make("bd_supplier", "id", 12L));
        // No plan order has id -1, so there is nothing to draw on and a quantity of 1 breaks the
        // quantity rule.
        DynamicObject noPlanOrder = make("mrp_xplanorder", "sourceid", -1L, "changetype", "A", "changeqty", BigDecimal.ONE);

        Map<DynamicObject, List<String>> messages = PluginHost.validate(new XPlanOrderChangeValidator(), "save", Arrays.asList(onOpen,
                first, over, noType, earlierNotBefore, laterNotAfter, sameTrack, sameSupplier, moved, noPlanOrder));
        assertEquals(Collections.singletonList("存在未审核的变更单。"), messages.get(onOpen));
        assertFalse(messages.containsKey(first));
        assertEquals(Collections.singletonList("数量必须小于等于“原计划订单-订单数量-投放数量”。"), messages.get(over));
        assertEquals(Collections.singletonList("请填写变更类型。"), messages.get(noType));
        assertEquals(Collections.singletonList("变更类型提前时，可用时间必须小于原计划订单可用时间。"), messages.get(earlierNotBefore));
        assertEquals(Collections.singletonList("变更类型延后时，可用时间必须大于原计划订单可用时间。"), messages.get(laterNotAfter));
        assertEquals(Collections.singletonList("变更类型直接挪用时，跟踪号不能等于原计划订单跟踪号。"), messages.get(sameTrack));
        assertEquals(Collections.singletonList("变更类型直接挪用时，供应商不能等于原计划订单供应商。"), messages.get(sameSupplier));
        assertFalse(messages.containsKey(moved));
        assertEquals(Collections.singletonList("数量必须小于等于“原计划订单-订单数量-投放数量”。"), messages.get(noPlanOrder));
        // On audit the open-change rule no longer refuses onOpen.
        assertTrue(PluginHost.validate(new XPlanOrderChangeValidator(), "audit", Arrays.asList(onOpen)).isEmpty());
    }

    @Test
    void auditOfTheWholeQuantityChangesThePlanOrder() {
        RequestContext.get().setCurrUserId(5L);
        DynamicObject planOrder = planOrder("100");
        // Changing all 100 of 100 alters the plan order in place: date to day 5, track number to
        // 2, supplier kept at 11 since no new supplier is set, quantity unchanged, and the log
        // moves to B.
        DynamicObject bill = change(planOrder, "A", "100", 5);
        bill.set("changtracknumber", make("bd_tracknumber", "id", 2L));
        PluginHost.runOperation(new XPlanOrderChangeSaveOp(), "save", bill);
        PluginHost.runOperation(new XPlanOrderChangeAuditOp(), "audit", stored(bill));

        DynamicObject changed = stored(planOrder);
        assertEquals(new Date(5 * 86400000L), changed.getDate("availabledate"));
        assertEquals(2L, changed.getLong("tracknumber_id"));
        assertEquals(11L, changed.getLong("supplier_id"));
        assertEquals(new BigDecimal("100"), changed.getBigDecimal("orderqty"));
        assertEquals(5L, stored(bill).getLong("auditor_id"));
        assertTrue(stored(bill).getDate("auditdate") != null);
        assertEquals("B", logs(bill)[0].getString("changestatus"));
    }

    @Test
    void auditOfAPartSplitsThePlanOrder() {
        // Of orderqty 100 with 20 dropped, a change of 40 is only a part, so audit cuts the
        // original to 60 and keeps its date, and a new plan order with billno PO-1 takes 40, no
        // dropped quantity and day 12.
        DynamicObject planOrder = saved("mrp_planorder", "orderqty", new BigDecimal("100"), "dropqty", new BigDecimal("20"),
                "availabledate", DAY_10, "billno", "PO-1");
        DynamicObject bill = change(planOrder, "B", "40", 12);
        PluginHost.runOperation(new XPlanOrderChangeAuditOp(), "audit", bill);

        assertEquals(new BigDecimal("60"), stored(planOrder).getBigDecimal("orderqty"));
        assertEquals(DAY_10, stored(planOrder).getDate("availabledate"));
        DynamicObject[] split = BusinessDataServiceHelper.load("mrp_planorder", "id", new QFilter[] {new QFilter("billno", "=", "PO-1"),
                new QFilter("id", "!=", planOrder.getPkValue())});
        assertEquals(1, split.length);
        assertEquals(new BigDecimal("40"), split[0].getBigDecimal("orderqty"));
        assertEquals(0, split[0].getBigDecimal("dropqty").signum());
        assertEquals(new Date(12 * 86400000L), split[0].getDate("availabledate"));
        // The bill was never saved, so it has no log and audit creates none.
        assertEquals(0, logs(bill).length);
    }

    @Test
    void deleteTakesTheBillsLogs() {
        // Both bills are saved with a log each; deleting one must remove its bill and log and
        // leave the other's log.
        DynamicObject deleted = change(planOrder("100"), "C", "10", 5);
        DynamicObject kept = change(planOrder("100"), "C", "10", 5);
        PluginHost.runOperation(new XPlanOrderChangeSaveOp(), "save", deleted, kept);
        PluginHost.runOperation(new XPlanOrderChangeDeleteOp(), "delete", deleted);
        assertEquals(0, logs(deleted).length);
        assertNull(stored(deleted));
        assertEquals(1, logs(kept).length);
    }
}
