/*
 * Fills unit, qty and qtyunit2nd on each billentry row of the converted target bills, working from
 * baseqty. afterConvert first collects the master material IDs from every row of every target bill
 * and loads those materials in one cached query that reads id, auxptyunit and unitconvertdir. It
 * then walks the rows and passes the same unit-rate cacheMap instance to every rate lookup. Each
 * quantity is baseqty divided by a unit rate, rounded to the precision and rounding rule of the
 * unit being filled.
 */
package kd.mmc.mrp.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.business.helper.BillUnitAndQtytHelper;
import kd.mmc.mrp.model.enums.PrecisionAccountEnum;

public class CollaboPlanOrderToTransDirOp extends AbstractConvertPlugIn {

    /**
     * 固定转换值A，双计量单位的物料计量转换方向
     */
    protected static final String UNIT_CONVERT_DIR_A = "A";

    /**
     * 固定转换值C，双计量单位的物料计量转换方向
     */
    protected static final String UNIT_CONVERT_DIR_C = "C";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 基础数据
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // The target main entity name selects only the target bill entities from the extended set.
        String targetEntityKey = this.getTgtMainType().getName();
        ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(targetEntityKey);
        // With no target bills there is nothing to fill, and the material query is never run.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 物料信息缓存MAP
        Map<Object, DynamicObject> materialMap = reloadMaterialFromCache(dataEntities);
        // 计量单位转换缓存
        Map<String, String> cacheMap = new HashMap<>(16);
        // 逐单处理
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The rows are independent of one another, so a row skipped early does not affect
            // later rows or bills.
            DynamicObject targetBill = dataEntity.getDataEntity();
            //分录
            DynamicObjectCollection billEntry = targetBill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : billEntry) {
                // 双计量单位
                coverMultiUnit(row, materialMap, cacheMap);
            }
        }
    }

    /**
     * 双计量单位
     *
     * @param row
     * @param materialMap
     * @param cacheMap
     */
    private void coverMultiUnit(DynamicObject row, Map<Object, DynamicObject> materialMap, Map<String, String> cacheMap) {
        //物料信息(物料)
        DynamicObject materialInventoryInfo = row.getDynamicObject("material");
        // A row with no material is left untouched, and its unit is not set either.
        if (materialInventoryInfo == null) {
            return;
        }
        //库存计量单位
        DynamicObject inventoryUnit = materialInventoryInfo.getDynamicObject("inventoryunit");
        // 填充库存计量单位
        row.set("unit", inventoryUnit);
        // 标准单位
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        // 标准数量
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        // When the base unit is missing or baseqty is zero, the row keeps the inventory unit set
        // above, but qty and qtyunit2nd keep their converted values.
        if (baseUnit == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
            return;
        }
        long baseUnitId = baseUnit.getLong("id");
        // 物料基本
        DynamicObject material = materialInventoryInfo.getDynamicObject("masterid");
        // The master material ID is both the key into materialMap and the material passed to the
        // rate lookups.
        long materialId = material.getLong("id");
        // 物料基本信息，取缓存中的计量单位和二次单位转换方向
        material = materialMap.get(materialId);
        // 计算并填充主数量
        if (inventoryUnit != null) {
            long inventoryUnitId = inventoryUnit.getLong("id");
            // Gets the rate between the inventory unit and the base unit for this material.
            BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, inventoryUnitId, baseUnitId, cacheMap);
            // A missing or zero rate falls back to 1, so qty becomes baseqty rounded, and the
            // division below never divides by zero.
            if (unitRate == null || BigDecimal.ZERO.compareTo(unitRate) == 0) {
                unitRate = BigDecimal.ONE;
            }
            // 精度和精度舍入规则
            int precision = inventoryUnit.getInt("precision");
            int precisionAccount = inventoryUnit.getInt("precisionaccount");
            // Maps the unit's precisionaccount setting to the int rounding mode that
            // BigDecimal.divide expects.
            int roundingMode = PrecisionAccountEnum.getEnumByVal(precisionAccount);
            // Example: baseqty 10, rate 3, precision 2 and a half-up mode give qty 3.33.
            BigDecimal qty = baseQty.divide(unitRate, precision, roundingMode);
            row.set("qty", qty);
        }
        // 二次单位
        DynamicObject unit2nd = row.getDynamicObject("unit2nd");
        // 计算填充二次单位数量
        if (unit2nd != null) {
            long unit2ndId = unit2nd.getLong("id");

            // The conversion direction comes from the cached material record loaded by
            // reloadMaterialFromCache, not from the row.
            String unitConvertDir = material.getString("unitconvertdir");
            // Only directions A and C recompute qtyunit2nd; with any other value it keeps its
            // converted value.
            if (UNIT_CONVERT_DIR_A.equals(unitConvertDir) || UNIT_CONVERT_DIR_C.equals(unitConvertDir)) {
                // This uses the same lookup as qty, but between the secondary unit and the base
                // unit, so the two quantities can differ for the same baseqty.
                BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, unit2ndId, baseUnitId, cacheMap);
                if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
                    unit2ndRate = BigDecimal.ONE;
                }
                // 精度和精度舍入规则
                int precision = unit2nd.getInt("precision");
                int precisionAccount = unit2nd.getInt("precisionaccount");
                int roundingMode = PrecisionAccountEnum.getEnumByVal(precisionAccount);
                // Rounds with the secondary unit's own precision and rule, which can differ from
                // those of the inventory unit.
                BigDecimal qtyUnit2nd = baseQty.divide(unit2ndRate, precision, roundingMode);
                row.set("qtyunit2nd", qtyUnit2nd);
            }

        }
    }

    /**
     * 加载分录物料的缓存数据
     *
     * @param dataEntities
     * @return
     */
    private Map<Object, DynamicObject> reloadMaterialFromCache(ExtendedDataEntity[] dataEntities) {
        // Returns an empty map for no bills, so callers never get null from this guard.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        //物料主数据ID
        List<Long> materialIdList = new ArrayList<>();
        // 逐单处理
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetBill = dataEntity.getDataEntity();
            //分录
            DynamicObjectCollection billEntry = targetBill.getDynamicObjectCollection("billentry");
            // Bills with no entries add no IDs.
            if (billEntry == null || billEntry.isEmpty()) {
                continue;
            }
            //行循环
            for (DynamicObject row : billEntry) {
                // 物料
                DynamicObject materialInventoryInfo = row.getDynamicObject("material");
                if (materialInventoryInfo == null) {
                    continue;
                }
                // 物料基本
                DynamicObject material = materialInventoryInfo.getDynamicObject("masterid");
                // A material without masterid is skipped here, so coverMultiUnit cannot find it in
                // the returned map.
                if (material == null) {
                    continue;
                }
                long materialId = material.getLong("id");
                materialIdList.add(materialId);
            }
        }
        // IDs go into a list, so a material used on several rows appears more than once in the IN
        // filter.
        QFilter filter = new QFilter("id", "in", materialIdList);
        //id, auxptyunit, 计量单位转换方向
        return BusinessDataServiceHelper.loadFromCache("bd_material",
                "id, auxptyunit, unitconvertdir", filter.toArray());
    }
}
