package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillUnitAndQtytHelper {

    /**
     * How many desUnit make one srcUnit of the material, null when no conversion is set. Each answer
     * is kept in cacheMap as text under "material_src_des", so a key is looked up once.
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cacheMap) {
        // One entry per material and direction, e.g. material 9101 from unit 2 to unit 1 is
        // "9101_2_1".
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        // This uses containsKey, not a null get, because a null is cached for "no conversion" and
        // must still count as a hit.
        if (cacheMap.containsKey(key)) {
            String rate = cacheMap.get(key);
            return rate == null ? null : new BigDecimal(rate);
        }
        // Equal units give 1 without a query.
        BigDecimal rate = srcUnitId.equals(desUnitId) ? BigDecimal.ONE : queryUnitRate(materialId, srcUnitId, desUnitId);
        cacheMap.put(key, rate == null ? null : rate.toPlainString());
        return rate;
    }

    /**
     * A "bd_measureunitconv" row says numerator desunit = denominator srcunit. The material's own
     * row comes before a general one (material 0); a reverse row is inverted.
     */
    private static BigDecimal queryUnitRate(Long materialId, Long srcUnitId, Long desUnitId) {
        List<Long> unitIds = Arrays.asList(srcUnitId, desUnitId);
        // Rows of either direction between the two units are fetched in one query.
        DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv",
                "material_id material, srcunit_id srcunit, numerator, denominator",
                new QFilter[] { new QFilter("material_id", "in", Arrays.asList(materialId, 0L)),
                        new QFilter("srcunit_id", "in", unitIds), new QFilter("desunit_id", "in", unitIds) });
        // The material's own rows are tried before general ones. Within one material, the first
        // row found wins.
        for (long material : new long[] { materialId, 0L }) {
            for (DynamicObject conv : convs) {
                if (conv.getLong("material") != material) {
                    continue;
                }
                BigDecimal numerator = conv.getBigDecimal("numerator");
                BigDecimal denominator = conv.getBigDecimal("denominator");
                // Example: a row with srcunit 2, desunit 1, numerator 3, denominator 1 gives 3
                // from 2 to 1. From 1 to 2 it gives 1/3, i.e. 0.333… to 34 digits.
                return conv.getLong("srcunit") == srcUnitId ? numerator.divide(denominator, MathContext.DECIMAL128)
                        : denominator.divide(numerator, MathContext.DECIMAL128);
            }
        }
        // Neither row exists. The caller caches this null as well.
        return null;
    }
}
