/*
 * Runs three conversion plug-ins through PluginHost.runConvert, with lambdas building the target
 * bills that the plug-ins then fill. The unit rows are shared fixtures: PCS has 0 decimals, BOX
 * has 2 decimals cut, KG has 1 decimal carried, and BAG has 2 decimals with no conversion from
 * PCS. master saves a material's own conversion of 1 BOX to 3 PCS. The tests check the units and
 * rounded quantities on transfer bills, the plan times and quantities on production orders, and
 * when the plug-ins throw KDBizException.
 */
package kd.mmc.mrp.opplugin.botp;

import static kd.mmc.mrp.opplugin.Bills.make;
import static kd.mmc.mrp.opplugin.Bills.saved;
import static kd.mmc.mrp.opplugin.Bills.withRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.example.PluginHost;

class ConvertTest {

    /**
     * These units are made but never saved; precisionaccount 2 and 3 map to ROUND_DOWN and
     * ROUND_UP in PrecisionAccountEnum.
     */
    private static final DynamicObject PCS = make("bd_measureunits", "id", 1L, "precision", 0);

    /** 2 decimals, cut */
    private static final DynamicObject BOX = make("bd_measureunits", "id", 2L, "precision", 2, "precisionaccount", 2);

    /** no conversion set */
    private static final DynamicObject BAG = make("bd_measureunits", "id", 4L, "precision", 2);

    /** 1 decimal, carried */
    private static final DynamicObject KG = make("bd_measureunits", "id", 3L, "precision", 1, "precisionaccount", 3);

    /**
     * numerator 3 desunit equals denominator 1 srcunit, so 1 BOX is 3 PCS, and only for this
     * material.
     */
    private static DynamicObject master(long id, String unitConvertDir) {
        saved("bd_measureunitconv", "material", make("bd_material", "id", id), "srcunit", BOX, "desunit", PCS,
                "numerator", new BigDecimal(3), "denominator", BigDecimal.ONE);
        return saved("bd_material", "id", id, "unitconvertdir", unitConvertDir);
    }

    /**
     * Every entry starts with 10 PCS as its base quantity and KG as its second unit.
     */
    private static DynamicObject entryRow(String entity, DynamicObject material) {
        return make(entity, "material", material, "baseunit", PCS, "baseqty", BigDecimal.TEN, "unit2nd", KG);
    }

    @Test
    void transferDirectionUnitsAndQuantities() {
        // a general row, read in reverse: 1 kg = 3 pcs
        saved("bd_measureunitconv", "srcunit", PCS, "desunit", KG, "numerator", BigDecimal.ONE, "denominator", new BigDecimal(3));
        // Direction A with inventory unit BOX, which has the material's own conversion.
        DynamicObject dirA = make("bd_materialinventoryinfo", "masterid", master(9101L, "A"), "inventoryunit", BOX);
        // Direction B, with no own conversion and inventory unit BAG.
        DynamicObject dirB = make("bd_materialinventoryinfo", "masterid", saved("bd_material", "id", 9102L, "unitconvertdir", "B"),
                "inventoryunit", BAG);
        // The third source row has no material.
        List<DynamicObject> bills = PluginHost.runConvert(new CollaboPlanOrderToTransDirOp(), "im_transdirbill",
                Arrays.asList(make("mrp_collaborativeorder", "material", dirA), make("mrp_collaborativeorder", "material", dirB),
                        make("mrp_collaborativeorder")),
                row -> withRows(make("im_transdirbill"), "billentry", entryRow("im_transdirbill.billentry", row.getDynamicObject("material"))));

        DynamicObject a = bills.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(BOX, a.get("unit"));
        // 10 PCS divided by 3 per BOX is 3.333..., cut to BOX's 2 decimals gives 3.33.
        assertEquals(new BigDecimal("3.33"), a.get("qty"));
        // The general row read in reverse gives 1 KG as 3 PCS; 10 / 3 carried up at 1 decimal
        // gives 3.4.
        assertEquals(new BigDecimal("3.4"), a.get("qtyunit2nd"));
        DynamicObject b = bills.get(1).getDynamicObjectCollection("billentry").get(0);
        // Direction B keeps the base quantity 10, at scale 2.
        assertEquals(new BigDecimal("10.00"), b.get("qty"));
        assertNull(b.get("qtyunit2nd"));
        DynamicObject none = bills.get(2).getDynamicObjectCollection("billentry").get(0);
        // A row without a material is left with no unit and no quantity.
        assertNull(none.get("unit"));
        assertNull(none.get("qty"));
    }

    private static DynamicObject mftInfo(DynamicObject master, long org, String status, String enable) {
        return saved("bd_materialmftinfo", "masterid", master, "useorg", make("bos_org", "id", org), "status", status, "enable", enable,
                "mftunit", BOX);
    }

    /**
     * workstarttime and workendtime are seconds counted from pls_date, which here is the epoch.
     */
    private static DynamicObject plsResult(Long material, String billno, int start, int end) {
        return make("mrp_pls_result", "materiel_code", material, "production_org", 7L, "source_order_billno", billno,
                "pls_date", new Date(0), "workstarttime", start, "workendtime", end);
    }

    @Test
    void productionOrdersFromScheduleResults() {
        // mftunit is BOX, status is C, enable is 1 and useorg 7 matches production_org 7, so this
        // info is usable.
        DynamicObject info = mftInfo(master(9201L, "A"), 7L, "C", "1");
        // a general row, behind the material's own
        saved("bd_measureunitconv", "srcunit", BOX, "desunit", PCS, "numerator", new BigDecimal(5), "denominator", BigDecimal.ONE);
        // MO-1's entry has no material, so only its times are filled; MO-2's entry is built from
        // the loaded production info.
        List<DynamicObject> orders = PluginHost.runConvert(new PlsResultToMftOrderOp(), "pom_mftorder",
                Arrays.asList(plsResult(9201L, "MO-1", 79200, 21600), plsResult(9201L, "MO-2", 28800, 57600)),
                row -> withRows(make("pom_mftorder"), "treeentryentity", "MO-1".equals(row.get("source_order_billno"))
                        ? make("pom_mftorder.treeentryentity") : entryRow("pom_mftorder.treeentryentity",
                                BusinessDataServiceHelper.loadSingle(row.get("materiel_code"), "bd_materialmftinfo"))));

        DynamicObject skipped = orders.get(0).getDynamicObjectCollection("treeentryentity").get(0);
        // 79200 s is 22:00 on pls_date.
        assertEquals(new Date(79200000L), skipped.getDate("planbegintime"));
        // The end, 21600, is below the start, so it falls on the next day: (86400 + 21600) * 1000
        // = 108000000 ms.
        assertEquals(new Date(108000000L), skipped.getDate("planendtime"));
        assertNull(skipped.get("qty"));
        DynamicObject filled = orders.get(1).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(info.getPkValue(), filled.getDynamicObject("material").getPkValue());
        assertEquals(new Date(28800000L), filled.getDate("planbegintime"));
        assertEquals(new Date(57600000L), filled.getDate("planendtime"));
        // The unit is BOX, id 2, the info's mftunit.
        assertEquals(2L, filled.getLong("unit_id"));
        // The material's own row, 3, beats the general row, 5: 10 / 3 cut to 2 decimals is 3.33,
        // where 5 would have given 2.00.
        assertEquals(new BigDecimal("3.33"), filled.get("qty"));
    }

    @Test
    void productionInfoMustBeAuditedEnabledAndOfTheOrg() {
        // Each production info fails one rule: status A, enable 0, or org 8.
        DynamicObject master = saved("bd_material", "id", 9301L);
        mftInfo(master, 7L, "A", "1");
        mftInfo(master, 7L, "C", "0");
        mftInfo(master, 8L, "C", "1");
        KDBizException e = assertThrows(KDBizException.class, () -> PluginHost.runConvert(new PlsResultToMftOrderOp(), "pom_mftorder",
                Arrays.asList(plsResult(9301L, "MO-3", 0, 1)), row -> make("pom_mftorder")));
        // The message names the source order's billno.
        assertEquals("来源订单编号“MO-3”的物料不存在物料生产信息。", e.getMessage());
    }

    @Test
    void conflictNeedsExactlyOneToolResource() {
        // Rows with resources 5, 0 and 5 pass; resources 5 and 6 fail, and 0 alone fails, as the
        // loop below checks.
        PluginHost.runConvert(new ResPlanToResConfCoorBOTPPlugin(), "mrp_resconfcoor", Arrays.asList(
                make("mrp_resourceplan", "resource", 5L), make("mrp_resourceplan", "resource", 0L), make("mrp_resourceplan", "resource", 5L)),
                row -> make("mrp_resconfcoor"));
        for (Long[] resources : new Long[][] {{5L, 6L}, {0L}}) {
            KDBizException e = assertThrows(KDBizException.class, () -> PluginHost.runConvert(new ResPlanToResConfCoorBOTPPlugin(),
                    "mrp_resconfcoor", Arrays.asList(Arrays.stream(resources).map(r -> make("mrp_resourceplan", "resource", r))
                            .toArray(DynamicObject[]::new)), row -> make("mrp_resconfcoor")));
            assertEquals("单据转换失败，生成工具资源冲突协调需要选择相同工具资源。", e.getMessage());
        }
    }
}
