package kd.mmc.mrp.model.enums;

import java.math.BigDecimal;

/**
 * A unit's rounding rule (its precisionaccount) and the BigDecimal rounding mode it stands for.
 */
public enum PrecisionAccountEnum {

    /** 四舍五入 */
    ROUND_HALF_UP(1, BigDecimal.ROUND_HALF_UP),

    /** 舍位 */
    ROUND_DOWN(2, BigDecimal.ROUND_DOWN),

    /** 进位 */
    ROUND_UP(3, BigDecimal.ROUND_UP);

    /**
     * The number a unit stores in precisionaccount: 1, 2 or 3.
     */
    private final int value;

    /**
     * A BigDecimal ROUND_* constant.
     */
    private final int roundingMode;

    PrecisionAccountEnum(int value, int roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * The rounding mode that BigDecimal.divide(divisor, scale, roundingMode) takes; any other value
     * rounds half up.
     */
    public static int getEnumByVal(int value) {
        for (PrecisionAccountEnum precisionAccount : values()) {
            if (precisionAccount.value == value) {
                return precisionAccount.roundingMode;
            }
        }
        // 0, an unset value or any unknown value rounds like 1.
        return BigDecimal.ROUND_HALF_UP;
    }
}
