/*
 * Checks plan order change bills before an operation and adds an error message to each row that
 * breaks a rule. validate() first collects the source plan order ids and the row ids, then loads
 * other change bills on the same sources whose billstatus is not "C", and then loads the source
 * plan orders. It then walks the rows in order, checking each row for a pending change, quantity,
 * change type and, through checkDate, the date, track number and supplier rules. The remaining
 * quantity per source lives in one map that is reduced row by row, so earlier rows in the batch
 * use up quantity for later rows.
 */
package kd.mmc.mrp.opplugin.planexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class XPlanOrderChangeValidator extends AbstractValidator {

	@Override
	public void validate() {

		// Both sets drop duplicates, so several rows on one source plan order query that source
		// only once.
		Set<Long> sourceids = new HashSet<>(this.getDataEntities().length);
		Set<Long> ids = new HashSet<>(this.getDataEntities().length);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject xPlanOrder = rowDataEntity.getDataEntity();

			// 缓存sourceid,id
			Long sourceid = xPlanOrder.getLong("sourceid");
			sourceids.add(sourceid);
			Long id = xPlanOrder.getLong("id");
			ids.add(id);
		}

		// 查询sourceid已经存在的变更单
		List<QFilter> qfilters = new ArrayList<>(3);
		qfilters.add(new QFilter("sourceid", "in", sourceids));
		// Leaving out every id in this batch keeps a row, or its batch mates, from counting as an
		// existing change.
		qfilters.add(new QFilter("id", "not in", ids));
		qfilters.add(new QFilter("billstatus", "!=", "C"));
		DynamicObject[] xplanOrders = BusinessDataServiceHelper.load("mrp_xplanorder", "id,sourceid,issysgen",
				qfilters.toArray(new QFilter[0]));
		Map<Long, DynamicObject> xplanOrderMap = new HashMap<>(xplanOrders.length);
		for (DynamicObject xplanOrder : xplanOrders) {
			// 同一sourceid优先放入系统产生的变更单
			if (xplanOrderMap.get(xplanOrder.getLong("sourceid")) == null || xplanOrder.getBoolean("issysgen")) {
				xplanOrderMap.put(xplanOrder.getLong("sourceid"), xplanOrder);
			}
		}

		// 批量加载计划订单的订单数量和投放数量，加载原可用时间，跟踪号，供应商，缓存剩余数量
		DynamicObject[] planOrders = BusinessDataServiceHelper.load("mrp_planorder",
				"id,orderqty,dropqty,availabledate,tracknumber,supplier", new QFilter[] { new QFilter("id", "in", sourceids) });
		// These maps are keyed by plan order id, which is the change bill's sourceid.
		Map<Long, BigDecimal> planOrderQtyMap = new HashMap<>(planOrders.length);
		Map<Long, DynamicObject> planOrderMap = new HashMap<>(planOrders.length);
		for (DynamicObject planOrder : planOrders) {
			Long planOrderId = planOrder.getLong("id");
			BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
			BigDecimal dropQty = planOrder.getBigDecimal("dropqty");

			// 可变更数量为订单数量-投放数量，校验时再逐单扣减变更数量
			planOrderQtyMap.put(planOrderId, orderQty.subtract(dropQty));
			planOrderMap.put(planOrderId, planOrder);
		}

		// 批量校验
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject xPlanOrder = rowDataEntity.getDataEntity();

			// 校验原始需求是否已产生变更
			Long sourceid = xPlanOrder.getLong("sourceid");
			// This is null when no other change bill outside this batch exists for the source.
			DynamicObject xplanOrderOld = xplanOrderMap.get(sourceid);
			// 非审核操作时校验
			if (xplanOrderOld != null
					&& (!xPlanOrder.getBoolean("issysgen") || (xPlanOrder.getBoolean("issysgen") && xplanOrderOld.getBoolean("issysgen")))
					&& !"audit".equals(this.getOperateKey())) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("存在未审核的变更单。", "XPlanOrderChangeValidator_5", "mmc-mrp-opplugin", new Object[0]));
			}

			// 校验变更数量不超过剩余可变更数量，通过后扣减剩余数量
			BigDecimal changeQty = xPlanOrder.getBigDecimal("changeqty");
			BigDecimal orderQty = planOrderQtyMap.getOrDefault(sourceid, BigDecimal.ZERO);
			// This is a running balance shared by rows with the same source. With 70 left, rows of
			// 50 and 30 give 50 (passes, 20 left) and then 30 (fails). A failing row does not
			// deduct. A plan order that no longer exists has nothing left.
			if (orderQty.compareTo(changeQty) < 0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("数量必须小于等于“原计划订单-订单数量-投放数量”。", "XPlanOrderChangeValidator_0", "mmc-mrp-opplugin", new Object[0]));
			} else {
				planOrderQtyMap.put(sourceid, orderQty.subtract(changeQty));
			}

			// 校验变更类型非空
			DynamicObject planOrder = planOrderMap.get(sourceid);
			String changetype = xPlanOrder.getString("changetype");
			if (StringUtils.isBlank(changetype)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写变更类型。", "XPlanOrderChangeValidator_1", "mmc-mrp-opplugin", new Object[0]));
			}
			// 校验时间、跟踪号和供应商
			if (planOrder != null) {
				this.checkDate(rowDataEntity, xPlanOrder, planOrder, changetype);
			}
		}
	}

	// 校验时间、跟踪号和供应商
	private void checkDate(ExtendedDataEntity rowDataEntity, DynamicObject xPlanOrder, DynamicObject planOrder, String changetype) {
		// 加载数据
		Date changeDate = xPlanOrder.getDate("changedate");
		Date availableDate = planOrder.getDate("availabledate");
		// 未填写跟踪号时按0处理
		Long changtracknumberId = 0L;
		Long tracknumberId = 0L;
		DynamicObject changtracknumber = xPlanOrder.getDynamicObject("changtracknumber");
		DynamicObject tracknumber = planOrder.getDynamicObject("tracknumber");

		if (changtracknumber != null) {
			changtracknumberId = changtracknumber.getLong("id");
		}
		if (tracknumber != null) {
			tracknumberId = tracknumber.getLong("id");
		}
		// 未填写供应商时按0处理
		Long changSupplierId = 0L;
		Long supplierId = 0L;
		DynamicObject changsupplier = xPlanOrder.getDynamicObject("changsupplier");
		DynamicObject supplier = planOrder.getDynamicObject("supplier");
		if (changsupplier != null) {
			changSupplierId = changsupplier.getLong("id");
		}
		if (supplier != null) {
			supplierId = supplier.getLong("id");
		}
		// 校验数据
		if ("A".equals(changetype) && (changeDate == null || availableDate.compareTo(changeDate) <= 0)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("变更类型提前时，可用时间必须小于原计划订单可用时间。", "XPlanOrderChangeValidator_2", "mmc-mrp-opplugin", new Object[0]));
		} else if ("B".equals(changetype) && (changeDate == null || availableDate.compareTo(changeDate) >= 0)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("变更类型延后时，可用时间必须大于原计划订单可用时间。", "XPlanOrderChangeValidator_3", "mmc-mrp-opplugin", new Object[0]));
		} else if ("D".equals(changetype) && tracknumberId.equals(changtracknumberId)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("变更类型直接挪用时，跟踪号不能等于原计划订单跟踪号。", "XPlanOrderChangeValidator_4", "mmc-mrp-opplugin", new Object[0]));
		} else if ("D".equals(changetype) && supplierId.equals(changSupplierId)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("变更类型直接挪用时，供应商不能等于原计划订单供应商。", "XPlanOrderChangeValidator_6", "mmc-mrp-opplugin", new Object[0]));
		}
	}

}
