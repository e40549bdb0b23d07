package kd.mmc.mrp.model.enums;

/**
 * Run-configuration items: each name is the number of a "mrp_runconfig" record whose "param" holds
 * the setting.
 */
public enum EnvCfgItem {

    /** 选单/模拟最大行数控制 */
    SIMULATE_MAX_ROW_COUNT
}
