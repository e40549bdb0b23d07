/*
 * Checks the collaborative plan order operations through PluginHost. Save resets transfer
 * quantities and demands plan-affecting auxiliary properties, unaudit is refused for a bill with a
 * downstream bill, and invalidate sets status E. Each test builds bills with the Bills helpers,
 * runs one operation, then reads the stored copy or the Result. The Result's messages map each
 * refused bill to its errors, and its bills keep the ones that passed, in input order.
 */
package kd.mmc.mrp.opplugin.planexecute;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static kd.mmc.mrp.opplugin.Bills.withRows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.mmc.mrp.example.PluginHost;
import kd.mmc.mrp.example.PluginHost.Result;

class CollaboPlanOrderTest {

    @Test
    void saveResetsTransferQuantities() {
        // Starts with a transfer of 5 against a demand of 100; save brings transferqty to zero and
        // sets residualtransferqty to the full 100.
        DynamicObject bill = make("mrp_collaborativeorder", "demandqty", new BigDecimal("100"), "transferqty", new BigDecimal("5"));
        PluginHost.runOperation(new CollaboPlanOrderSaveOp(), "save", bill);
        // signum is compared so a zero of any scale passes, since BigDecimal equals would also
        // compare the scale.
        assertEquals(0, stored(bill).getBigDecimal("transferqty").signum());
        assertEquals(new BigDecimal("100"), stored(bill).getBigDecimal("residualtransferqty"));
    }

    @Test
    void saveNeedsPlanAffectingAuxProperty() {
        // The material has one auxiliary property marked as affecting the plan, and its number
        // color is the key the bill's flex value must fill.
        DynamicObject material = withRows(make("bd_material", "id", 1L), "auxptyentry",
                make("bd_material.auxptyentry", "isaffectplan", true, "auxpty", make("bd_auxproperty", "number", "color")));
        DynamicObject empty = make("mrp_collaborativeorder", "materiel", material);
        DynamicObject filled = make("mrp_collaborativeorder", "materiel", material, "auxproperty", make("bd_flex", "color", "red"));
        // A bill without a material has no auxiliary property to demand, so it passes along with
        // filled.
        DynamicObject noMaterial = make("mrp_collaborativeorder");
        Result result = PluginHost.runOperation(new CollaboPlanOrderSaveOp(), "save", empty, filled, noMaterial);
        assertEquals(Collections.singletonMap(empty, Collections.singletonList("影响计划的辅助属性不能为空。")), result.messages);
        assertArrayEquals(new DynamicObject[] {filled, noMaterial}, result.bills);
    }

    @Test
    void unauditRefusedWithDownstreamBill() {
        DynamicObject pushed = saved("mrp_collaborativeorder");
        DynamicObject other = saved("mrp_collaborativeorder");
        // A bill tracker row names the collaborative order's main table as source table and pushed
        // as source bill, which gives pushed a downstream bill; other has none.
        saved("botp_billtracker", "stableid", EntityMetadataCache.loadMainTableDefine("mrp_collaborativeorder").getTableId(),
                "sbillid", pushed.getPkValue(), "tbillid", 1L);
        Result result = PluginHost.runOperation(new CollaboPlanOrderUnAuditOp(), "unaudit", pushed, other);
        assertEquals(Collections.singletonMap(pushed, Collections.singletonList("存在下游单据，不能反审核。")), result.messages);
        assertArrayEquals(new DynamicObject[] {other}, result.bills);
    }

    @Test
    void invalidateSetsBillStatusE() {
        // Both bills start in status C, and each operation plugin must move its own bill to E.
        DynamicObject collaborative = saved("mrp_collaborativeorder", "billstatus", "C");
        DynamicObject planOrder = saved("mrp_planorder", "billstatus", "C");
        PluginHost.runOperation(new CollaboPlanOrderInvalidOp(), "invalid", collaborative);
        PluginHost.runOperation(new PlanOrderInvalidOp(), "invalid", planOrder);
        assertEquals("E", stored(collaborative).getString("billstatus"));
        assertEquals("E", stored(planOrder).getString("billstatus"));
    }
}
