/*
 * Checks the resource plan lock plug-in through PluginHost.runOperation. One test locks an audited
 * plan and then unlocks it. The other checks that a refused bill gets exactly one message and is
 * not written. The assertions treat billstatus C as audited, workstatus C as open and workstatus B
 * as closed.
 */
package kd.mmc.mrp.opplugin;

import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.example.PluginHost;
import kd.mmc.mrp.example.PluginHost.Result;

class ResourcePlanLockTest {

    @Test
    void lockThenUnlockAnAuditedPlan() {
        // The current user set here, 77, is what the lock writes into closeor.
        RequestContext.get().setCurrUserId(77L);
        DynamicObject plan = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "C");

        PluginHost.runOperation(new ResourcePlanLockop(), "lock", plan);
        // The plan is read back from the store because runOperation saved a new state.
        DynamicObject locked = stored(plan);
        assertEquals("B", locked.getString("workstatus"));
        assertNotNull(locked.getDate("closedate"));
        assertEquals(77L, locked.getLong("closeor"));

        // The stored copy is passed, with workstatus B, so unlock's validator sees a closed plan.
        PluginHost.runOperation(new ResourcePlanLockop(), "unlock", locked);
        DynamicObject unlocked = stored(plan);
        assertEquals("C", unlocked.getString("workstatus"));
        // Unlock puts closedate back to null and closeor back to 0.
        assertNull(unlocked.getDate("closedate"));
        assertEquals(0L, unlocked.getLong("closeor"));
    }

    @Test
    void refusalsLeaveTheStoreAsItWas() {
        // Each plan breaks one rule: unaudited, already closed, or open so it cannot be unlocked.
        DynamicObject unaudited = saved("mrp_resourceplan", "billstatus", "B", "workstatus", "C");
        DynamicObject closed = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "B");
        DynamicObject open = saved("mrp_resourceplan", "billstatus", "C", "workstatus", "C");

        Result lock = PluginHost.runOperation(new ResourcePlanLockop(), "lock", unaudited, closed);
        assertEquals(Collections.singletonList("单据状态不为审核，不允许进行该操作。"), lock.messages.get(unaudited));
        assertEquals(Collections.singletonList("业务状态为关闭，不允许关闭。"), lock.messages.get(closed));
        // Both bills are refused, so none reaches the transaction.
        assertEquals(0, lock.bills.length);

        Result unlock = PluginHost.runOperation(new ResourcePlanLockop(), "unlock", open, closed);
        assertEquals(Collections.singletonList("业务状态不为关闭，不允许反关闭。"), unlock.messages.get(open));
        assertArrayEquals(new DynamicObject[] {closed}, unlock.bills);
        assertEquals("C", stored(open).getString("workstatus"));
        // The closed plan passed unlock and is now C; the other two were refused every time and
        // keep the status they were saved with.
        assertEquals("C", stored(closed).getString("workstatus"));
        assertEquals("C", stored(unaudited).getString("workstatus"));
    }
}
