/*
 * Checks start and unstart requests before ResourcePlanStartop changes workstatus, and the bill
 * must have billstatus "C". Start is refused when workstatus is "A" or "B", and unstart is refused
 * unless it is "A". Keys match case-insensitively, and each entity gets at most one error, since
 * every failed check continues to the next entity.
 */
package kd.mmc.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ResourcePlanStartValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Any other key returns at once, so an operation that shares this validator gets no errors
        // from it.
        if(!"start".equalsIgnoreCase(operate) && !"unstart".equalsIgnoreCase(operate)){
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        for(ExtendedDataEntity item :objs){
            DynamicObject obj = item.getDataEntity();
            if(!"C".equalsIgnoreCase(obj.getString("billstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("单据状态不为审核，不允许进行该操作。","ResourcePlanStartValidator_0", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
            if("start".equalsIgnoreCase(operate) && "A".equalsIgnoreCase(obj.getString("workstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("业务状态为下达，不允许下达。","ResourcePlanStartValidator_1", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
            // Start is therefore allowed only from a workstatus other than "A" or "B", such as the
            // "C" that ResourcePlanStartop sets on unstart.
            if("start".equalsIgnoreCase(operate) && "B".equalsIgnoreCase(obj.getString("workstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("业务状态为关闭，不允许下达。","ResourcePlanStartValidator_2", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
            if("unstart".equalsIgnoreCase(operate) && !"A".equalsIgnoreCase(obj.getString("workstatus"))){
                this.addErrorMessage(item, ResManager.loadKDString("业务状态不为下达，不允许反下达。","ResourcePlanStartValidator_3", "mmc-mrp-opplugin", new Object[0]));
                continue;
            }
        }
    }
}
