/*
 * Checks that auditing a tool plan copies its own rows onto the tool need plan it was drawn from,
 * found through a botp_billtracker row written by track. setUp saves a need plan with rows at seq
 * 1 and 2, and a tool plan whose first row points to need plan row 1 and whose other two rows are
 * its own. The tests assert the copied rows carry on the need plan's seq and that one batch on
 * route scm carries one parameter array per copied row. Untracked bills and other operation keys
 * change nothing.
 */
package kd.mmc.mrp.opplugin;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static kd.mmc.mrp.opplugin.Bills.withRows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.example.PluginHost;

class ToolPlanAuditOpTest {

    private DynamicObject needPlan;

    private DynamicObject toolPlan;

    @BeforeEach
    void setUp() {
        // Rows at seq 1 and 2, so copies start at seq 3.
        needPlan = withRows(make("msplan_toolneedplan", "billno", "TNP-1"), "entryentity",
                make("msplan_toolneedplan.entryentity", "seq", 1), make("msplan_toolneedplan.entryentity", "seq", 2));
        SaveServiceHelper.save(new DynamicObject[] {needPlan});
        // A row id exists only after the save above, so it is read here.
        Object drawnRowId = needPlan.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // Row C0 carries srcbillentryid, so it already came from the need plan and is not copied;
        // C1 and C2 are own rows and are copied.
        toolPlan = withRows(make("mrp_toolplan", "billstatus", "C"), "entryentity",
                make("mrp_toolplan.entryentity", "srcbillentryid", drawnRowId, "cardno", "C0"),
                make("mrp_toolplan.entryentity", "cardno", "C1", "qty", new BigDecimal("3")),
                make("mrp_toolplan.entryentity", "cardno", "C2", "qty", new BigDecimal("4")));
        SaveServiceHelper.save(new DynamicObject[] {toolPlan});
    }

    /**
     * The link: stableid is the need plan's main table id, sbillid is the source bill and tbillid
     * is the tool plan.
     */
    private void track(DynamicObject target) {
        saved("botp_billtracker", "stableid", EntityMetadataCache.loadMainTableDefine("msplan_toolneedplan").getTableId(),
                "sbillid", needPlan.getPkValue(), "tbillid", target.getPkValue());
    }

    @Test
    void auditCopiesOwnRowsOntoTheToolNeedPlan() {
        track(toolPlan);
        // Counting batches before the audit lets get(batches) pick the first batch the audit
        // wrote.
        int batches = DB.getBatches().size();

        PluginHost.runOperation(new ToolPlanAuditOp(), "audit", toolPlan);

        DynamicObjectCollection rows = stored(needPlan).getDynamicObjectCollection("entryentity");
        // 2 existing rows plus 2 copied rows gives 4.
        assertEquals(4, rows.size());
        DynamicObjectCollection audited = stored(toolPlan).getDynamicObjectCollection("entryentity");
        Object[] batch = DB.getBatches().get(batches);
        assertEquals("scm", ((DBRoute) batch[0]).getRouteKey());
        @SuppressWarnings("unchecked")
        List<Object[]> params = (List<Object[]>) batch[2];
        assertEquals(2, params.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject copied = rows.get(2 + i);
            assertEquals(3 + i, copied.getInt("seq"));
            assertEquals("C" + (i + 1), copied.getString("cardno"));
            assertEquals(new BigDecimal(3 + i), copied.getBigDecimal("qty"));
            // Each array holds the need plan id, the new row's id, its seq, a fixed text value,
            // the need plan's billno and the id of the tool plan row it came from.
            assertArrayEquals(new Object[] {needPlan.getPkValue(), copied.getPkValue(), 3 + i, "1436969988240966656", "TNP-1",
                    audited.get(1 + i).getPkValue()}, params.get(i));
        }
    }

    @Test
    void billsDrawnFromOnePlanAreAllCopiedAndAnEmptyBillIsPassed() {
        DynamicObject second = withRows(make("mrp_toolplan"), "entryentity", make("mrp_toolplan.entryentity", "cardno", "D1"));
        DynamicObject empty = make("mrp_toolplan");
        // second has one own row, D1, and empty has no rows; both are tracked or left bare below.
        SaveServiceHelper.save(new DynamicObject[] {second, empty});
        track(toolPlan);
        track(second);

        // The empty bill goes first, so the check also shows it does not stop the bills after it.
        PluginHost.runOperation(new ToolPlanAuditOp(), "audit", empty, toolPlan, second);

        DynamicObjectCollection rows = stored(needPlan).getDynamicObjectCollection("entryentity");
        // 2 rows plus 2 from toolPlan plus 1 from second gives 5, with D1 last because second is
        // audited after toolPlan.
        assertEquals(5, rows.size());
        assertEquals("D1", rows.get(4).getString("cardno"));
    }

    @Test
    void untrackedBillOrOtherKeyChangesNothing() {
        DynamicObject untracked = withRows(make("mrp_toolplan"), "entryentity", make("mrp_toolplan.entryentity", "cardno", "X"));
        SaveServiceHelper.save(new DynamicObject[] {untracked});
        track(toolPlan);
        int batches = DB.getBatches().size();

        // This bill has no tracker row.
        PluginHost.runOperation(new ToolPlanAuditOp(), "audit", untracked);
        // toolPlan is tracked, but the key is submit rather than audit.
        PluginHost.runOperation(new ToolPlanAuditOp(), "submit", toolPlan);

        assertEquals(2, stored(needPlan).getDynamicObjectCollection("entryentity").size());
        // Neither run wrote a batch.
        assertEquals(batches, DB.getBatches().size());
    }
}
