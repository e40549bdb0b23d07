/*
 * Blocks unaudit of collaborative plan orders that already have direct downstream bills. One batch
 * lookup finds the bills with targets, and an error message is attached to each matching entity.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class CollaboPlanOrderUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        this.validateExistTargetBills();
    }

    /**
     * 验证是否存在下游单据
     */
    private void validateExistTargetBills() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The ids are taken from each entity's id field and passed together, so one tracker lookup
        // covers the whole batch instead of one query per bill.
        Long[] billIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong("id")).toArray(Long[]::new);

        // The result is keyed by source bill id. A bill without downstream rows gets no key, so
        // only bills with targets end up in the key set.
        Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills("mrp_collaborativeorder", billIds);

        Set<Long> pushBillIdSet = targetBills.keySet();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The cast unboxes the primary key object, so the key must be a Long. For example, a
            // bill whose key is 1001 is rejected only if 1001 is in the tracker's key set.
            long billPkId = (long) dataEntity.getBillPkId();
            if (pushBillIdSet.contains(billPkId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "存在下游单据，不能反审核。",
                        "CollaboPlanOrderUnAuditValidator_0", "mmc-mrp-opplugin", new Object[0]));
            }
        }
    }
    
}
