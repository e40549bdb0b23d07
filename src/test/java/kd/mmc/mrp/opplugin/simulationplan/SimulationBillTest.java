/*
 * Checks the simulation plan operation for close and reopen, delete, audit and the clearing of
 * results when a plan changes, and the validator for rows, dates, row limit and running plans.
 * plan builds an unsaved header numbered SP-1 over the given rows. Tests read the outcome back
 * through stored.
 */
package kd.mmc.mrp.opplugin.simulationplan;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.stored;
import static kd.mmc.mrp.opplugin.Bills.withRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.example.PluginHost;

class SimulationBillTest {

    private static final String PLAN = "mrp_simulationplan";

    /**
     * Every row has material 1, a need date of now, quantity 1 and inventory quantity 10, so
     * cleared results show as invqty zero.
     */
    private static DynamicObject row(int seq, String sourceType) {
        return make(PLAN + ".entryentity", "seq", seq, "sourcetype", sourceType, "material", make("bd_material", "id", 1L),
                "requiredate", new Date(), "qty", BigDecimal.ONE, "invqty", BigDecimal.TEN);
    }

    private static DynamicObject plan(DynamicObject... rows) {
        return withRows(make(PLAN, "billno", "SP-1"), "entryentity", rows);
    }

    @Test
    void bizcloseAndBizunclose() {
        // The saved user's id is made current, so bizclose must record that user as the closer.
        DynamicObject user = saved("bos_user");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject plan = plan();
        // bizclose sets close status A with user and date, and bizunclose sets B and empties both.
        PluginHost.runOperation(new SimulationBillOp(), "bizclose", plan);
        assertEquals("A", stored(plan).getString("closestatus"));
        assertEquals(user.getPkValue(), stored(plan).getLong("closeuser_id"));
        assertNotNull(stored(plan).getDate("closedate"));
        PluginHost.runOperation(new SimulationBillOp(), "bizunclose", stored(plan));
        assertEquals("B", stored(plan).getString("closestatus"));
        assertNull(stored(plan).get("closeuser"));
        assertNull(stored(plan).get("closedate"));
    }

    /**
     * Values of field among the rows of entity tied to RL-1 or RL-2, showing which run log's rows
     * survive.
     */
    private static List<Object> left(String entity, String field) {
        QFilter runLogs = new QFilter(field, "in", Arrays.asList("RL-1", "RL-2"));
        return Arrays.stream(BusinessDataServiceHelper.load(entity, field, runLogs.toArray())).map(o -> o.get(field))
                .collect(Collectors.toList());
    }

    @Test
    void deleteTakesTheRunLogResults() {
        // Each run log has a row in four entities keyed by its number; the plan points at the RL-1
        // log, so delete must remove all four RL-1 rows and keep every RL-2 row.
        for (String runLog : new String[] {"RL-1", "RL-2"}) {
            saved("mrp_simcolorder", "planoperatenum", runLog);
            saved("mrp_simulateorder", "planoperatenum", runLog);
            saved("mrp_caculate_log", "number", runLog);
            saved("mrp_simulationdetail", "caculatelog", runLog);
        }
        DynamicObject plan = plan();
        plan.set("runlog", make("mrp_caculate_log", "number", "RL-1"));
        PluginHost.runOperation(new SimulationBillOp(), "delete", plan);
        assertNull(stored(plan));
        assertEquals(Collections.singletonList("RL-2"), left("mrp_simcolorder", "planoperatenum"));
        assertEquals(Collections.singletonList("RL-2"), left("mrp_simulateorder", "planoperatenum"));
        assertEquals(Collections.singletonList("RL-2"), left("mrp_caculate_log", "number"));
        assertEquals(Collections.singletonList("RL-2"), left("mrp_simulationdetail", "caculatelog"));
    }

    @Test
    void auditPointsManualRowsBack() {
        // Audit links the type B row back to the plan by bill id, its own entry id, entry key,
        // bill number and row number, and leaves the type A row unlinked.
        DynamicObject plan = plan(row(1, "B"), row(2, "A"));
        PluginHost.runOperation(new SimulationBillOp(), "audit", plan);
        DynamicObject manual = stored(plan).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(plan.getPkValue(), manual.get("billid"));
        assertEquals(manual.getPkValue(), manual.get("billentryid"));
        assertEquals("entryentity", manual.get("billentrykey"));
        assertEquals("SP-1", manual.get("billnumber"));
        assertEquals(1, manual.get("rowno"));
        assertNull(stored(plan).getDynamicObjectCollection("entryentity").get(1).get("billid"));
    }

    /**
     * Saves a plan with results, status C, a run log and a tree row outside the operation and
     * loads a copy, so the edit named by change is the only difference the operation can find
     * under key.
     */
    private static boolean clearedOn(String key, String change) {
        DynamicObject plan = withRows(plan(row(1, "A"), row(2, "A")), "treeentryentity", make(PLAN + ".treeentryentity"));
        plan.set("simulationstatus", "C");
        plan.set("runlog", make("mrp_caculate_log", "id", 1L));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        DynamicObject loaded = stored(plan);
        if ("abctype".equals(change)) {
            loaded.set("abctype", "B");
        } else if ("qty".equals(change)) {
            loaded.getDynamicObjectCollection("entryentity").get(1).set("qty", BigDecimal.TEN);
        } else if ("rows".equals(change)) {
            loaded.getDynamicObjectCollection("entryentity").remove(1);
        }
        PluginHost.runOperation(new SimulationBillOp(), key, loaded);
        DynamicObject after = stored(plan);
        // The checks tie status A to an empty run log, no tree rows and invqty zero on the first
        // row, so clearing must do all four together.
        boolean cleared = "A".equals(after.getString("simulationstatus"));
        assertEquals(cleared, after.get("runlog") == null);
        assertEquals(cleared, after.getDynamicObjectCollection("treeentryentity").isEmpty());
        assertEquals(cleared, after.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("invqty").signum() == 0);
        return cleared;
    }

    @Test
    void changedPlanLosesItsResults() {
        // A header field on save, a row quantity on submit and a removed row on save each clear
        // the results; submitting without any change keeps them.
        assertTrue(clearedOn("save", "abctype"));
        assertTrue(clearedOn("submit", "qty"));
        assertTrue(clearedOn("save", "rows"));
        assertFalse(clearedOn("submit", "nothing"));
    }

    @Test
    void validatorRules() {
        DynamicObject noMaterial = plan(row(1, "A"));
        noMaterial.getDynamicObjectCollection("entryentity").get(0).set("material", null);
        // A material whose configproperties is 2 needs a configuration number, which the row
        // lacks.
        DynamicObject noCode = plan(row(1, "A"));
        noCode.getDynamicObjectCollection("entryentity").get(0).set("material", make("bd_material", "configproperties", "2"));
        DynamicObject noAux = plan(row(1, "A"));
        noAux.getDynamicObjectCollection("entryentity").get(0).set("material", withRows(make("bd_material"), "auxptyentry",
                make("auxptyentry", "isaffectplan", true, "auxpty", make("bd_auxproperty", "number", "color"))));
        // Only type B rows need a need date from today on; yesterday fails here, while the last
        // plan's B row dated now passes.
        DynamicObject past = plan(row(1, "B"));
        past.getDynamicObjectCollection("entryentity").get(0).set("requiredate", new Date(System.currentTimeMillis() - 86400000L));
        DynamicObject manyRows = plan();
        // 201 rows exceed the default limit of 200.
        for (int i = 1; i <= 201; i++) {
            manyRows.getDynamicObjectCollection("entryentity").add(row(i, "A"));
        }
        Map<DynamicObject, List<String>> messages = PluginHost.validate(new SimulationBillValidator(), "audit",
                Arrays.asList(noMaterial, noCode, noAux, past, manyRows, plan(row(1, "B"))));
        assertEquals(Collections.singletonList("模拟概要第[1]行物料不能为空。"), messages.get(noMaterial));
        assertEquals(Collections.singletonList("模拟概要第[1]行配置号不能为空。"), messages.get(noCode));
        assertEquals(Collections.singletonList("模拟概要第[1]行影响计划的辅助属性不能为空。"), messages.get(noAux));
        assertEquals(Collections.singletonList("模拟概要第[1]行手工录入分录的需求日期需大于等于系统当前日期。"), messages.get(past));
        assertEquals(Collections.singletonList("模拟概要行数超过[选单/模拟最大行数控制(200)]"), messages.get(manyRows));
        assertEquals(5, messages.size());

        // A run config row SIMULATE_MAX_ROW_COUNT with param 1 lowers the limit so two rows fail
        // on save; it is deleted in finally so later tests see the default of 200.
        QFilter config = new QFilter("number", "=", "SIMULATE_MAX_ROW_COUNT");
        saved("mrp_runconfig", "number", "SIMULATE_MAX_ROW_COUNT", "param", "1");
        try {
            assertEquals(Collections.singletonList("模拟概要行数超过[选单/模拟最大行数控制(1)]"), PluginHost.validate(new SimulationBillValidator(),
                    "save", Arrays.asList(plan(row(1, "A"), row(2, "A")))).values().iterator().next());
        } finally {
            DeleteServiceHelper.delete("mrp_runconfig", config.toArray());
        }
    }

    @Test
    void runningPlanCannotBeUnauditedOrClosed() {
        DynamicObject running = plan();
        running.set("plan", saved("mrp_plan"));
        // A calculation log of the plan in run status A counts as running and blocks both unaudit
        // and bizclose; the finished plan's log in status B does not.
        saved("mrp_caculate_log", "plan", running.get("plan"), "runstatus", "A");
        DynamicObject finished = plan();
        finished.set("plan", saved("mrp_plan"));
        saved("mrp_caculate_log", "plan", finished.get("plan"), "runstatus", "B");
        for (String key : new String[] {"unaudit", "bizclose"}) {
            assertEquals(Collections.singletonMap(running, Collections.singletonList("该模拟方案存在正在运行的计划，请等待运算结束或终止运算后再进行操作。")),
                    PluginHost.validate(new SimulationBillValidator(), key, Arrays.asList(running, finished)));
        }
    }
}
