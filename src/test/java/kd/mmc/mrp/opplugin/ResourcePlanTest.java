/*
 * Runs the resource plan and supply priority plug-ins through PluginHost. PlanDispatchValidator
 * refuses a released plan only on unsubmit and unaudit. ResourcePlanStartop moves workstatus from
 * C to A and back, and refuses unaudited plans, plans already at A, and closed plans at B.
 * SupplyResPriorityOp lets an empty bill through and registers its two validators in a fixed
 * order.
 */
package kd.mmc.mrp.opplugin;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mmc.mrp.example.PluginHost;
import kd.mmc.mrp.example.PluginHost.Result;

class ResourcePlanTest {

    @Test
    void releasedPlanCannotBeWithdrawn() {
        // Made but not saved, because the validator runs on its own through validate and needs no
        // store.
        DynamicObject released = make("mrp_resourceplan", "number", "RP-9", "isrelease", true);
        DynamicObject unreleased = make("mrp_resourceplan", "number", "RP-8", "isrelease", false);
        for (String key : new String[] {"unsubmit", "unaudit"}) {
            // Only the released bill is in the map, named by its number field; the unreleased bill
            // passes under both keys.
            assertEquals(Collections.singletonMap(released, Collections.singletonList("编码:“RP-9”的数据已经发布,请先取消发布再操作。")),
                    PluginHost.validate(new PlanDispatchValidator(), key, Arrays.asList(released, unreleased)));
        }
        // The same released bill passes under submit, so the refusal depends on the operation key.
        assertTrue(PluginHost.validate(new PlanDispatchValidator(), "submit", Arrays.asList(released)).isEmpty());
    }

    @Test
    void startThenUnstart() {
        DynamicObject plan = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "C");
        PluginHost.runOperation(new ResourcePlanStartop(), "start", plan);
        assertEquals("A", stored(plan).getString("workstatus"));
        // The stored copy, with workstatus A, is what unstart must see.
        PluginHost.runOperation(new ResourcePlanStartop(), "unstart", stored(plan));
        assertEquals("C", stored(plan).getString("workstatus"));
    }

    @Test
    void startRefusals() {
        DynamicObject unaudited = saved("mrp_resourceplan", "billstatus", "A", "workstatus", "C");
        DynamicObject released = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "A");
        DynamicObject closed = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "B");
        // Each of the three bills breaks one start rule, so all are refused and start.bills is
        // empty.
        Result start = PluginHost.runOperation(new ResourcePlanStartop(), "start", unaudited, released, closed);
        assertEquals(Collections.singletonList("单据状态不为审核，不允许进行该操作。"), start.messages.get(unaudited));
        assertEquals(Collections.singletonList("业务状态为下达，不允许下达。"), start.messages.get(released));
        assertEquals(Collections.singletonList("业务状态为关闭，不允许下达。"), start.messages.get(closed));
        assertEquals(0, start.bills.length);

        // A closed plan at B is not at A, so unstart refuses it and leaves B in the store.
        Result unstart = PluginHost.runOperation(new ResourcePlanStartop(), "unstart", closed);
        assertEquals(Collections.singletonList("业务状态不为下达，不允许反下达。"), unstart.messages.get(closed));
        assertEquals("B", stored(closed).getString("workstatus"));
    }

    @Test
    void supplyPriorityPassesEveryBill() {
        DynamicObject bill = make("mrp_supplyrespriority");
        // The bill has no fields and has not been saved; runOperation gives it an id and saves it.
        Result result = PluginHost.runOperation(new SupplyResPriorityOp(), "submit", bill);
        assertTrue(result.messages.isEmpty());
        assertEquals(bill, result.bills[0]);
        assertEquals(bill.getPkValue(), stored(bill).getPkValue());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        new SupplyResPriorityOp().onAddValidators(validators);
        // The submit validator must come before the general one.
        assertTrue(validators.getValidators().get(0) instanceof SupplyResPrioritySubmitValidator);
        assertTrue(validators.getValidators().get(1) instanceof SupplyResPriorityValidator);
    }
}
