/*
 * Rebuilds change logs when plan-order change bills are saved. Referenced plan orders are loaded
 * once into a map keyed by id, and then each bill is checked for an existing log with change
 * status "B". Bills without such a log are queued for deletion of their old logs and get a new log
 * from XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog with type "A". The deletion and the
 * save of the new logs each run once for the whole batch, after the loop.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.XPlanOrderChangeLoghelper;

public class XPlanOrderChangeSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Unlike the audit operation, this also loads availabledate alongside the change, source and
	 * audit fields.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	e.getFieldKeys().add("sourceid");
	    e.getFieldKeys().add("changeqty");
	    e.getFieldKeys().add("changedate");
	    e.getFieldKeys().add("changetype");
	    e.getFieldKeys().add("changtracknumber");
	    e.getFieldKeys().add("changsupplier");
	    e.getFieldKeys().add("reason");
	    e.getFieldKeys().add("sourceno");
	    e.getFieldKeys().add("creator");
	    e.getFieldKeys().add("createtime");
	    e.getFieldKeys().add("availabledate");
	    e.getFieldKeys().add("tracknumber");
	    e.getFieldKeys().add("issysgen");
	    e.getFieldKeys().add("modifier");
	    e.getFieldKeys().add("modifytime");
	    e.getFieldKeys().add("auditor");
	    e.getFieldKeys().add("auditdate");
	    e.getFieldKeys().add("proorpurorg");
	    e.getFieldKeys().add("org");

    }
	  
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	// The same validator as the audit operation runs before the transaction starts.
    	e.addValidator(new XPlanOrderChangeValidator());
    }
    
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 保存生成变更日志
		super.beginOperationTransaction(e);
		DynamicObject[] xPlanOrders = e.getDataEntities();
		List<Long> xPlanOrderIds = new ArrayList<Long>(xPlanOrders.length);
		List<DynamicObject> xPlanOrderChangeLogList = new ArrayList<DynamicObject>(xPlanOrders.length);
		// Duplicate source ids collapse here, so a plan order shared by several bills is loaded
		// only once.
		Set<Long> sourceids=new HashSet<Long>(xPlanOrders.length);
		for (DynamicObject xPlanOrder : xPlanOrders) {
			Long sourceid = xPlanOrder.getLong("sourceid");
			sourceids.add(sourceid);
		}
		MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mrp_planorder");
			// A source id with no stored plan order gets no map entry, so
			// makeUpXPlanorderChangeLog receives null for that bill.
			DynamicObject[] planOrders = BusinessDataServiceHelper.load(sourceids.toArray(), planorderType);
			Map<Long, DynamicObject> planOrderMap = new HashMap<Long, DynamicObject>(planOrders.length);
			for (DynamicObject planOrder : planOrders) {
				Long planOrderId = planOrder.getLong("id");
				planOrderMap.put(planOrderId, planOrder);
			}
		
		for (int i = 0; i < xPlanOrders.length; i++) {
			DynamicObject planorderChangeBill = xPlanOrders[i];
			Long xplanOrderId = planorderChangeBill.getLong("id");
			
			// One exists query is issued per bill, so a batch of n bills makes n queries before
			// any log is built.
			QFilter qFilter=new QFilter("xbillid", "=", xplanOrderId);
			qFilter.and("changestatus", "=", "B");
			boolean exists = QueryServiceHelper.exists("mrp_xplanorderlog", new QFilter[] {qFilter});
			// Only this bill is skipped: its logs are neither deleted nor regenerated.
			if(exists) {
				// 如果已经存在 不允许添加
				continue;
			}
			// Only ids that reach this line are deleted later. For example, if bills 1 and 2 are
			// saved and bill 2 already has a status "B" log, only bill 1's old logs are removed
			// and one new log is saved.
			xPlanOrderIds.add(xplanOrderId);
			
			Long sourceId = planorderChangeBill.getLong("sourceid");
			DynamicObject planOrder = planOrderMap.get(sourceId);
			xPlanOrderChangeLogList.add(XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog("A", planorderChangeBill, planOrder));
		}
			// Deletion runs before the save, so the earlier logs of the processed bills are gone
			// before the newly built ones are written.
			deleteXPlanOrderChangeLogByXPlanOrderIds(xPlanOrderIds);
			// 保存变更日志
			SaveServiceHelper.save(xPlanOrderChangeLogList.toArray(new DynamicObject[0]));
		}
	
	/**
	 * Deletes every change log whose xbillid is in the given list, using one delete call for the
	 * whole list.
	 */
	private void deleteXPlanOrderChangeLogByXPlanOrderIds(List<Long> xplanOrderIds) {

		QFilter xplanOrderLogFilter = new QFilter("xbillid", "in", xplanOrderIds);

		DeleteServiceHelper.delete("mrp_xplanorderlog", xplanOrderLogFilter.toArray());

	}


	
	
}
