package kd.mmc.mrp.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlobalPlanHelper {

    /**
     * Whether a run log of the plan is still running (runstatus A).
     */
    public static boolean isExistMRPRunning(Long planId) {
        // Only runstatus A blocks. A log with any other status does not count as running.
        return QueryServiceHelper.exists("mrp_caculate_log",
                new QFilter[] { new QFilter("plan", "=", planId), new QFilter("runstatus", "=", "A") });
    }
}
