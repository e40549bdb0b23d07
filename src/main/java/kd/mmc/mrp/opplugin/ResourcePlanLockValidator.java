/*
 * Checks lock and unlock requests before ResourcePlanLockop changes anything. A bill must have
 * billstatus "C". Lock is refused when workstatus is already "B", and unlock is refused unless it
 * is "B". Keys match case-insensitively, and each entity gets at most one error because every
 * failed check continues to the next entity.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ResourcePlanLockValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Any other operation key returns at once, so this validator adds no errors for it.
        if(!"lock".equalsIgnoreCase(operate) && !"unlock".equalsIgnoreCase(operate)){
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        for(ExtendedDataEntity item :objs){
            DynamicObject obj = item.getDataEntity();
            if(!"C".equalsIgnoreCase(obj.getString("billstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("单据状态不为审核，不允许进行该操作。","ResourcePlanLockValidator_0", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
            if("lock".equalsIgnoreCase(operate) && "B".equalsIgnoreCase(obj.getString("workstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("业务状态为关闭，不允许关闭。","ResourcePlanLockValidator_1", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
            if("unlock".equalsIgnoreCase(operate) && !"B".equalsIgnoreCase(obj.getString("workstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("业务状态不为关闭，不允许反关闭。","ResourcePlanLockValidator_2", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
        }
    }
}
