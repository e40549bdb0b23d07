/*
 * Invalidates collaborative plan orders. The billstatus field is requested for loading, so it is
 * present on the entities; inside the operation transaction each entity's status is then set to
 * "E" and the whole batch is saved.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CollaboPlanOrderInvalidOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
            List<String> fieldKeys = e.getFieldKeys();
			fieldKeys.add("billstatus");
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 修改单据状态为无效
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 修改单据状态为无效
            dataEntity.set("billstatus", "E");
        }
        // The save is made explicitly here, inside the operation's transaction, so the new status
        // is written together with the operation.
        SaveServiceHelper.save(e.getDataEntities());
	}
	
}
