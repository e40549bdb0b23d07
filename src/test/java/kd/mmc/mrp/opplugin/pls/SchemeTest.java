/*
 * Checks the scheduling scheme operations: save rules on header, material category and work center
 * rows, work shift rules, submit rules, and release of edit locks. scheme builds a scheme that
 * passes every rule. Each case copies it, breaks one thing and expects exactly one message, while
 * Result.bills keeps the schemes that passed.
 */
package kd.mmc.mrp.opplugin.pls;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.withRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.mmc.mrp.example.PluginHost;
import kd.mmc.mrp.example.PluginHost.Result;

class SchemeTest {

    /**
     * Start and end are seconds of the day, as the 0 to 28800 shift of 8 hours shows; a cross-day
     * shift ends on the next day, so its end may lie below its start.
     */
    private static DynamicObject shift(int start, int end, String hours, boolean crossDay) {
        return make("workshiftentry", "iscal", true, "workstarttime", start, "workendtime", end, "worktime", new BigDecimal(hours),
                "iscrossday", crossDay);
    }

    /**
     * Category A names a material by its master's number, any other a material group by its own
     * number; completeresult 8 is above the zero that submit refuses.
     */
    private static DynamicObject calc(String category, long id, String number, boolean partInCalc) {
        DynamicObject material = "A".equals(category) ? make("bd_material", "id", id, "masterid", make("bd_material", "number", number))
                : make("bd_materialgroup", "id", id, "number", number);
        return make("calcresultsubentry", "category_2", category, "A".equals(category) ? "material_2" : "materialgroup_2", material,
                "ispartincalc_1", partInCalc, "completeresult", "8");
    }

    private static DynamicObject priority(long workCenter, int priority) {
        return make("workcentersubentry", "workcenter", make("bd_workcenter", "id", workCenter), "priority", priority);
    }

    /**
     * A material of 0 leaves the row's material or group empty, which the group rule on save
     * reports.
     */
    private static DynamicObject category(int seq, String category, long material, DynamicObject... priorities) {
        return withRows(make("matcategoryentry", "seq", seq, "category", category, "A".equals(category) ? "material" : "materialgroup",
                material == 0 ? null : make("bd_material", "id", material)), "workcentersubentry", priorities);
    }

    /** A scheme that passes every rule. */
    private static DynamicObject scheme() {
        // Baseline: work center 100 with one M01 row that takes part and two shifts, 0 to 28000
        // and 28800 to 57600, which leave a gap and total 16 hours; class system on; one category
        // row for material 10 with work centers 100 and 101 at priorities 1 and 2; one data source
        // in the calculation.
        DynamicObject workCenter = withRows(make("workcenterentry", "seq", 1, "workcenter_number", make("bd_workcenter", "id", 100L)),
                "calcresultsubentry", calc("A", 10L, "M01", true));
        withRows(workCenter, "workshiftentry", shift(0, 28000, "8", false), shift(28800, 57600, "8", false));
        DynamicObject scheme = make("mrp_pls_scheme", "isclasssystem", true, "classsystem", make("mpdm_classsystem", "id", 1L));
        withRows(scheme, "matcategoryentry", category(1, "A", 10L, priority(100L, 1), priority(101L, 2)));
        withRows(scheme, "datasourceentry", make("datasourceentry", "ispartincalc", true));
        return withRows(scheme, "workcenterentry", workCenter);
    }

    /**
     * Sub-entry rows of the first work center row, the one most cases alter.
     */
    private static DynamicObjectCollection rowsOf(DynamicObject scheme, String entry) {
        return scheme.getDynamicObjectCollection("workcenterentry").get(0).getDynamicObjectCollection(entry);
    }

    private static void assertMessage(Result result, DynamicObject scheme, String message) {
        assertEquals(Collections.singletonList(message), result.messages.get(scheme));
    }

    @Test
    void saveRules() {
        DynamicObject valid = scheme();
        DynamicObject noShift = scheme();
        // With the class system off the expected message demands a shift, which the work center
        // shift rows of scheme do not satisfy.
        noShift.set("isclasssystem", false);
        DynamicObject noClassSystem = scheme();
        noClassSystem.set("classsystem", null);
        // Adds a second category row of type B with no group, so the message names row 2.
        DynamicObject noGroup = withRows(scheme(), "matcategoryentry", category(2, "B", 0L));
        DynamicObject samePriority = scheme();
        // Work center 102 takes priority 1, already held by work center 100 in the same category
        // row.
        withRows(samePriority.getDynamicObjectCollection("matcategoryentry").get(0), "workcentersubentry", priority(102L, 1));
        DynamicObject twoTakePart = scheme();
        // Each material or group in a work center needs exactly one row that takes part:
        // twoTakePart has two M01 rows taking part, noneTakesPart one G01 row that does not.
        rowsOf(twoTakePart, "calcresultsubentry").add(calc("A", 10L, "M01", true));
        DynamicObject noneTakesPart = scheme();
        rowsOf(noneTakesPart, "calcresultsubentry").add(calc("B", 30L, "G01", false));
        // priorityZero adds material 20 at priority 0 and two M02 rows that both take part, yet
        // the counts below show it passes along with valid.
        DynamicObject priorityZero = withRows(scheme(), "matcategoryentry", category(2, "A", 20L, priority(100L, 0)));
        withRows(priorityZero.getDynamicObjectCollection("workcenterentry").get(0), "calcresultsubentry",
                calc("A", 20L, "M02", true), calc("A", 20L, "M02", true));

        DynamicObject noMaterial = scheme();
        // A category A row with no material and no part flag is reported under an empty material
        // number.
        rowsOf(noMaterial, "calcresultsubentry").add(make("calcresultsubentry", "category_2", "A"));

        Result result = PluginHost.runOperation(new SchemeSaveOp(), "save", valid, noShift, noClassSystem, noGroup, samePriority,
                twoTakePart, noneTakesPart, priorityZero, noMaterial);
        assertMessage(result, noShift, "未启用班制时，“班次”为必填项。");
        assertMessage(result, noClassSystem, "启用班制时，“班制”为必填项。");
        assertMessage(result, noGroup, "请填写“物料类别分录”第2行:“物料控制组”。");
        assertMessage(result, samePriority, "“物料类别分录”第1行,“工作中心子分录”存在相同的优先级: 1。");
        assertMessage(result, twoTakePart, "“工作中心分录”第1行,“计算结果项子分录”物料“M01”有且只有一行能参与排程计算。");
        assertMessage(result, noneTakesPart, "“工作中心分录”第1行,“计算结果项子分录”物料控制组“G01”有且只有一行能参与排程计算。");
        assertMessage(result, noMaterial, "“工作中心分录”第1行,“计算结果项子分录”物料“”有且只有一行能参与排程计算。");
        // Seven broken schemes give seven messages; only valid and priorityZero pass.
        assertEquals(7, result.messages.size());
        assertEquals(2, result.bills.length);
    }

    @Test
    void workShiftRules() {
        // Cases in order: shifts overlapping between 28000 and 28800; a cross-day shift to 21600
        // overlapping one from 18000; two cross-day shifts overlapping past midnight; 13 plus 12
        // hours, over 24 though the times do not overlap; a start of -1 treated as no start time.
        DynamicObject[][] shifts = {
            {shift(0, 28800, "8", false), shift(28000, 57600, "8", false)},
            {shift(79200, 21600, "8", true), shift(18000, 28800, "3", false)},
            {shift(79200, 7200, "4", true), shift(82800, 3600, "2", true)},
            {shift(0, 28000, "13", false), shift(28800, 57600, "12", false)},
            {shift(-1, 28000, "8", false)}};
        String[] messages = {"第1行工作中心对应的班次能力分录时间段有重叠。", "第1行工作中心对应的班次能力分录时间段有重叠。",
            "第1行工作中心对应的班次能力分录时间段有重叠。",
            "第1行工作中心对应的班次能力分录工作时长超过24小时。", "第1行工作中心对应的班次能力分录第1行工作开始时间不能为空。"};
        for (int i = 0; i < shifts.length; i++) {
            DynamicObject scheme = scheme();
            // The baseline shifts are cleared first so only the case's rows are checked.
            rowsOf(scheme, "workshiftentry").clear();
            withRows(scheme.getDynamicObjectCollection("workcenterentry").get(0), "workshiftentry", shifts[i]);
            assertMessage(PluginHost.runOperation(new SchemeSaveOp(), "save", scheme), scheme, messages[i]);
        }
    }

    @Test
    void submitRules() {
        DynamicObject good = scheme();
        DynamicObject noSource = scheme();
        // Submit demands a data source that takes part and a completeresult above zero, where a
        // blank counts as not above zero; only good passes.
        noSource.getDynamicObjectCollection("datasourceentry").get(0).set("ispartincalc", false);
        DynamicObject zero = scheme();
        rowsOf(zero, "calcresultsubentry").get(0).set("completeresult", "0");
        DynamicObject blank = scheme();
        rowsOf(blank, "calcresultsubentry").get(0).set("completeresult", " ");

        Result result = PluginHost.runOperation(new SchemeSubmitOp(), "submit", good, noSource, zero, blank);
        assertMessage(result, noSource, "无参与排程计算的数据源。");
        assertMessage(result, zero, "参与排程计算能力项应大于0。");
        assertMessage(result, blank, "参与排程计算能力项应大于0。");
        assertEquals(1, result.bills.length);
    }

    @Test
    void releaseFreesTheEditLocks() {
        DynamicObject released = saved("mrp_pls_scheme");
        DynamicObject other = saved("mrp_pls_scheme");
        // Both schemes are locked for edit first; release must free only its own scheme's lock,
        // keyed by the primary key as text.
        DataMutex mutex = MutexFactory.createDataMutex();
        for (DynamicObject scheme : new DynamicObject[] {released, other}) {
            assertTrue(mutex.require(String.valueOf(scheme.getPkValue()), "mrp_pls_scheme", "edit"));
        }
        PluginHost.runOperation(new SchemeReleaseOp(), "release", released);
        assertFalse(mutex.isLocked(String.valueOf(released.getPkValue()), "mrp_pls_scheme", "edit"));
        assertTrue(mutex.isLocked(String.valueOf(other.getPkValue()), "mrp_pls_scheme", "edit"));
    }
}
