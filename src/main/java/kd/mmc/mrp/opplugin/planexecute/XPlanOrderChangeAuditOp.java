/*
 * Applies audited plan-order change bills to their plan orders. The transaction first stamps each
 * change bill with an auditor and audit date. It then loads every referenced plan order once into
 * a map keyed by id, and loads the change logs of these bills into a map keyed by change bill id.
 * Each bill goes with its plan order and log to XPlanOrderChangehelper.dealChangePlanOrder. Both
 * loads must finish before that loop and both saves must follow it, since the saves write whatever
 * the helper left on the loaded objects.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.XPlanOrderChangeLoghelper;
import kd.mmc.mrp.business.helper.XPlanOrderChangehelper;

public class XPlanOrderChangeAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Loads the change details, source references and audit fields, so the values read and set
	 * later in this class are present on the change bills.
	 */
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
		// The same validator as the save operation is used, so the bills are checked again at
		// audit time.
		e.addValidator(new XPlanOrderChangeValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] xplanOrderChangeBills = e.getDataEntities();
		// Sets are used so that several change bills pointing at one plan order cause only one
		// load of it. Both sets are sized to the bill count.
		Set<Long> ids = new HashSet<Long>(xplanOrderChangeBills.length);
		Set<Long> sourceids = new HashSet<Long>(xplanOrderChangeBills.length);

		for (DynamicObject xPlanOrder : xplanOrderChangeBills) {
			Long sourceid = xPlanOrder.getLong("sourceid");
			sourceids.add(sourceid);

			Long id = xPlanOrder.getLong("id");
			ids.add(id);

			// 审核日期
			xPlanOrder.set("auditdate", new Date());
			// 审核人
			xPlanOrder.set("auditor_id", RequestContext.get().getCurrUserId());
		}
		MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mrp_planorder");
		// A source id with no stored plan order produces no entry, so the later map lookup for
		// that bill returns null.
		DynamicObject[] planOrders = BusinessDataServiceHelper.load(sourceids.toArray(), planorderType);
		Map<Long, DynamicObject> planOrderMap = new HashMap<Long, DynamicObject>(planOrders.length);
		for (DynamicObject planOrder : planOrders) {
			Long planOrderId = planOrder.getLong("id");
			planOrderMap.put(planOrderId, planOrder);
		}

		// All logs for the batch are fetched in one query, filtered on xbillid against the
		// collected change bill ids.
		DynamicObject[] xplanorderLogs = BusinessDataServiceHelper.load("mrp_xplanorderlog",
				XPlanOrderChangeLoghelper.getSelectXPlanOrderRLogFields(),
				new QFilter[] { new QFilter("xbillid", "in", ids) });
		Map<Long, DynamicObject> xplanorderLogMap = genXPlanorderLogMap(xplanorderLogs);

		for (int i = 0; i < xplanOrderChangeBills.length; i++) {
			DynamicObject planorderChangeBill = xplanOrderChangeBills[i];
			Long xplanOrderId = planorderChangeBill.getLong("id");
			Long planOrderId = planorderChangeBill.getLong("sourceid");
			// Bills that share a source id receive the same plan order object, so whatever the
			// helper sets for each of them lands on that one object before the single save.
			DynamicObject planOrder = planOrderMap.get(planOrderId);
			DynamicObject xplanorderLog = xplanorderLogMap.get(xplanOrderId);

			// Besides the bill's own plan order and log, the helper also receives the full plan
			// order map and the plan order entity type.
			XPlanOrderChangehelper.dealChangePlanOrder(planorderChangeBill, planOrder, xplanorderLog, planOrderMap,
					planorderType);

		}

		// Logs are saved before plan orders. Only the objects held in the two maps are saved here;
		// the change bills get their audit fields through the operation itself.
		SaveServiceHelper.save(xplanorderLogMap.values().toArray(new DynamicObject[0]));
		SaveServiceHelper.save(planOrderMap.values().toArray(new DynamicObject[0]));
	}

	/**
	 * Indexes the logs by xbillid. If two logs share an xbillid, the later one in the array
	 * replaces the earlier, so each change bill maps to at most one log.
	 */
	private Map<Long, DynamicObject> genXPlanorderLogMap(DynamicObject[] xplanorderLogs) {
		Map<Long, DynamicObject> xplanorderLogMap = new HashMap<Long, DynamicObject>(xplanorderLogs.length);

		for (DynamicObject dyn : xplanorderLogs) {
			xplanorderLogMap.put(dyn.getLong("xbillid"), dyn);
		}
		return xplanorderLogMap;

	}

}
