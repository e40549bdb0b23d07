/*
 * Prepares collaborative plan orders for saving. It loads the auxiliary-property and quantity
 * fields, and CollaboPlanOrderValidator checks each order. Inside the transaction, the transferred
 * and remaining-to-transfer quantities are then derived from the demand quantity.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class CollaboPlanOrderSaveOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// The auxiliary property is loaded here because CollaboPlanOrderValidator reads it.
    	e.getFieldKeys().add("auxproperty"); // 辅助属性
        e.getFieldKeys().add("demandqty"); // 需求量
        e.getFieldKeys().add("transferqty"); // 已转单量
        e.getFieldKeys().add("residualtransferqty"); // 待转单量
    }
	  
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.addValidator(new CollaboPlanOrderValidator());
    }
    
	/**
	 * This runs on every save, so any earlier transferred quantity is overwritten. For example, a
	 * demand of 100 always leaves a transferred quantity of 0 and a remaining quantity of 100.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 转单量字段默认0，待转单量=需求量
		for(DynamicObject bill: e.getDataEntities()){
			BigDecimal demandQty = bill.getBigDecimal("demandqty");
			bill.set("transferqty", BigDecimal.ZERO); // 已转单量
			bill.set("residualtransferqty", demandQty); // 待转单量
		}
	}
}
