/*
 * Checks each collaborative plan order's auxiliary property against its material by calling
 * PlanOrderHelper.dealAuxptyEntry. An error is recorded on the order whenever that helper returns
 * true.
 */
package kd.mmc.mrp.opplugin.planexecute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

public class CollaboPlanOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
    	
    	for(ExtendedDataEntity rowDataEntity: this.getDataEntities()){
    		
    		DynamicObject planOrder = rowDataEntity.getDataEntity();
    		
    		// 物料
    		DynamicObject material = planOrder.getDynamicObject("materiel");
    		
    		// Orders without a material skip the helper call entirely. No error is raised for
    		// them, whatever the auxiliary property holds.
    		if(material != null){
    			// 辅助属性
    			DynamicObject auxproperty = planOrder.getDynamicObject("auxproperty"); // 辅助属性
    			boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, auxproperty);
    			// One message is added per failing order, so in a batch the valid orders are still
    			// reported separately from the failing ones.
    			if(isAffectPlan){
	    			this.addErrorMessage(rowDataEntity,
	                        ResManager.loadKDString(
								"影响计划的辅助属性不能为空。",
	                            "CollaboPlanOrderValidator_0", "mmc-mrp-opplugin", new Object[0]));
    			}
    		}
    	}
    }
}
