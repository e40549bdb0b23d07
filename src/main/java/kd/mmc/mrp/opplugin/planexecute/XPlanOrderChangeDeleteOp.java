/*
 * When plan-order change bills are deleted, this also deletes the change logs whose xbillid
 * matches any of those bills' ids, within the same operation transaction.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class XPlanOrderChangeDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] xPlanOrderChangeBills = e.getDataEntities();
		List<Long> xPlanOrderIds = new ArrayList<Long>(xPlanOrderChangeBills.length);
		
		// Only the id of each bill is read, which is why no extra fields are requested for
		// loading.
		for (int i = 0; i < xPlanOrderChangeBills.length; i++) {
			DynamicObject planorderChangeBill = xPlanOrderChangeBills[i];
			Long xplanOrderId = planorderChangeBill.getLong("id");
			xPlanOrderIds.add(xplanOrderId);
		}
		
		deleteXPlanOrderChangeLogByXPlanOrderIds(xPlanOrderIds);
	}
	
	private void deleteXPlanOrderChangeLogByXPlanOrderIds(List<Long> xplanOrderIds) {

		QFilter xplanOrderLogFilter = new QFilter("xbillid", "in", xplanOrderIds);

		// A single delete call removes the logs of every bill in the batch through the in filter,
		// rather than one delete per bill.
		DeleteServiceHelper.delete("mrp_xplanorderlog", xplanOrderLogFilter.toArray());

	}

}
