/*
 * Checks simulation plan bills before the operation proceeds. For save, submit and audit, it
 * checks each bill's row count against a configured maximum, defaulting to 200, and checks each
 * row for a material, a configured code where the material requires one, required auxiliary
 * properties, and a requirement date no earlier than today for manually entered rows. For unaudit
 * and bizclose, it rejects bills whose plan has an MRP run in progress. An error is recorded
 * against its bill, and checking continues through the remaining rows and bills.
 */
package kd.mmc.mrp.opplugin.simulationplan;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

public class SimulationBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = getOperateKey();
		// 保存\提交\审核：校验行数、物料、配置号、辅助属性及需求日期
		if ("save".equals(operate) || "submit".equals(operate) || "audit".equals(operate)) {
			// Today is normalized once and shared by all rows; checkRequireDate uses before(), so
			// a requiredate equal to this instant passes.
			Calendar instance = Calendar.getInstance();
			OrgBasedCalendarModel.nomalize(instance);
			Date time = instance.getTime();
			int maxRowCount = 200;
			// The config row is looked up by the enum's name, and its param replaces the default;
			// for example, param 50 makes a 51-row bill fail.
			DynamicObject queryOne = QueryServiceHelper.queryOne("mrp_runconfig", "id,param",
					new QFilter[] { new QFilter("number", "=", EnvCfgItem.SIMULATE_MAX_ROW_COUNT.name()) });
			if (queryOne != null) {
				maxRowCount = queryOne.getInt("param");
			}
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
				if (col.size() > maxRowCount) {
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("模拟概要行数超过[选单/模拟最大行数控制(%s)]",
									"SimulationBillValidator_4", "mmc-mrp-opplugin", new Object[0]),
							maxRowCount));
				}
				// A too-many-rows error does not skip the per-row checks, so one bill can collect
				// several messages.
				for (DynamicObject entry : col) {
					this.checkAuxptyAndConfiguredCode(dataEntity, entry);
					this.checkRequireDate(dataEntity, entry, time);
				}
			}

		} else if ("unaudit".equals(operate) || "bizclose".equals(operate)) {
			// 反审核\业务关闭
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				// The plan's primary key is checked for a running MRP calculation; if one exists,
				// the bill is rejected.
				Long planId = DynamicObjDataUtil.getDynamicObjectPK(obj.getDynamicObject("plan"));
				if (GlobalPlanHelper.isExistMRPRunning(planId)) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString(
									"该模拟方案存在正在运行的计划，请等待运算结束或终止运算后再进行操作。",
									"SimulationBillValidator_2", "mmc-mrp-opplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * 校验辅助属性和配置号
	 */
	private void checkAuxptyAndConfiguredCode(ExtendedDataEntity dataEntity, DynamicObject entry) {

		DynamicObject material = entry.getDynamicObject("material");
		if (material == null) {
			this.addErrorMessage(dataEntity,
					String.format(
							ResManager.loadKDString("模拟概要第[%s]行物料不能为空。",
									"SimulationBillValidator_5", "mmc-mrp-opplugin", new Object[0]),
							entry.get("seq")));
			// Returns early, because the following checks read fields of the material.
			return;
		}
		DynamicObject auxpty = entry.getDynamicObject("auxpty");
		// Materials whose configproperties value is "2" must have a configured code on the row.
		if ("2".equals(material.getString("configproperties"))
				&& entry.getDynamicObject("configuredcode") == null) {
			this.addErrorMessage(dataEntity,
					String.format(
							ResManager.loadKDString("模拟概要第[%s]行配置号不能为空。",
									"SimulationBillValidator_0", "mmc-mrp-opplugin", new Object[0]),
							entry.get("seq")));
		}
		// A true result from dealAuxptyEntry is reported as a missing planning-relevant auxiliary
		// property.
		if (PlanOrderHelper.dealAuxptyEntry(material, auxpty)) {
			this.addErrorMessage(dataEntity,
					String.format(
							ResManager.loadKDString("模拟概要第[%s]行影响计划的辅助属性不能为空。",
									"SimulationBillValidator_1", "mmc-mrp-opplugin", new Object[0]),
							entry.get("seq")));
		}
	}
	
	private void checkRequireDate(ExtendedDataEntity dataEntity, DynamicObject entry,Date time) {
		// Only sourcetype B rows are checked, against the normalized date computed in validate.
		if("B".equals(entry.getString("sourcetype")) && entry.getDate("requiredate").before(time)) {
			this.addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("模拟概要第[%s]行手工录入分录的需求日期需大于等于系统当前日期。",
							"SimulationBillValidator_3", "mmc-mrp-opplugin", new Object[0]),
					entry.get("seq")));
		}
	}

}
