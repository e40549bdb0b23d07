/*
 * Carries out the simulation plan operations for each bill, acting on the operation key. bizclose
 * and bizunclose set or clear the close status, user and date, and the affected bills are saved in
 * one batch after the loop. delete gathers run log numbers and removes the simulated orders,
 * calculation logs and details tied to them. audit stamps manually entered rows with references
 * back to their own bill and row. save and submit reset the calculation results when key header or
 * row fields changed or rows were added or removed, and SimulationBillValidator is attached for
 * row checks.
 */
package kd.mmc.mrp.opplugin.simulationplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模拟方案AbstractOperationServicePlugIn<br>
 * 控制 模拟方案相较普通业务单据操作
 *
 */
public class SimulationBillOp extends AbstractOperationServicePlugIn {

	/**
	 * The later steps read and write these header and row fields, so they are requested here to be
	 * loaded with the data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 扩展字段
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("configuredcode");
		e.getFieldKeys().add("auxpty");
		e.getFieldKeys().add("closeuser");
		e.getFieldKeys().add("closedate");
		e.getFieldKeys().add("closestatus");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("runlog");
		e.getFieldKeys().add("plan");
		e.getFieldKeys().add("requiredate");
		e.getFieldKeys().add("requiretype");
		e.getFieldKeys().add("sourcetype"); // 回写数据需要用到的字段
		e.getFieldKeys().add("billid");
		e.getFieldKeys().add("billentryid");
		e.getFieldKeys().add("billentrykey");
		e.getFieldKeys().add("billnumber");
		e.getFieldKeys().add("rowno");
	}


	/**
	 * 后台事务开启前,事务可以直接对新提交数据库的对象进行处理
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] entities = e.getDataEntities();
		// 当前用户
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		// col holds only closed or unclosed bills for the batch save below, and runLogList holds
		// run log numbers from deleted bills.
		List<DynamicObject> col = new ArrayList<>(entities.length);
		List<String> runLogList = new ArrayList<>(entities.length);
		for (int i = 0; i < entities.length; i++) {
			// The operation key is the same for the whole call, so every bill takes the same
			// branch.
			if ("bizclose".equals(key)) {
				// 业务关闭
				entities[i].set("closestatus", "A");
				entities[i].set("closeuser", userObj);
				entities[i].set("closedate", new Date());
				col.add(entities[i]);
			} else if ("bizunclose".equals(key)) {
				// 反业务关闭
				entities[i].set("closestatus", "B");
				entities[i].set("closeuser", null);
				entities[i].set("closedate", null);
				col.add(entities[i]);
			} else if ("delete".equals(key)) {
				// Bills without a run log are skipped, and the run log number is the key that the
				// deletes below filter on.
				if (entities[i].getDynamicObject("runlog") != null) {
					runLogList.add(entities[i].getDynamicObject("runlog").getString("number"));
				}
			} else if ("audit".equals(key)) {
				//修改使用手工录入创建的需求
				DynamicObject dynamicObject = entities[i];
				DynamicObjectCollection entrys = dynamicObject
						.getDynamicObjectCollection("entryentity");
				entrys.forEach(en->{
					// Only sourcetype B rows, the ones the validator treats as manually entered,
					// point to themselves: for example, seq 3 of bill X gets billid set to the
					// bill's primary key, billentryid set to the row's primary key, billnumber X
					// and rowno 3.
					if ("B".equals(en.getString("sourcetype"))) {
						en.set("billid", dynamicObject.getPkValue());
						en.set("billentryid", en.getPkValue());
						en.set("billentrykey", "entryentity");
						en.set("billnumber", dynamicObject.get("billno"));
						en.set("rowno", en.getInt("seq"));
					}
				});

			} else if ("save".equals(key) || "submit".equals(key)) {
				changeAndClear(entities[i]);
			}
		}
		// The explicit save runs only when close or unclose collected bills.
		if (!col.isEmpty()) {
			SaveServiceHelper.save(col.toArray(new DynamicObject[0]));
		}
		// All four deletes filter on the same run log numbers, matched against planoperatenum,
		// number or caculatelog depending on the target entity.
		if (!runLogList.isEmpty()) {
			// 删除模拟的需求及供给
			DeleteServiceHelper.delete("mrp_simcolorder",
					new QFilter[] { new QFilter("planoperatenum", "in", runLogList) });
			DeleteServiceHelper.delete("mrp_simulateorder",
					new QFilter[] { new QFilter("planoperatenum", "in", runLogList) });
			DeleteServiceHelper.delete("mrp_caculate_log",
					new QFilter[] { new QFilter("number", "in", runLogList) });
			DeleteServiceHelper.delete("mrp_simulationdetail",
					new QFilter[] { new QFilter("caculatelog", "in", runLogList) });
		}
	}

	/**
	 * 更改且清理运算日志
	 */
	private void changeAndClear(DynamicObject obj) {
		// Three checks run in order, and the first hit calls clearData and returns: a header
		// abctype change, a change to a key row field, then a difference in row count against the
		// stored bill.
		boolean changed = false;
		Iterable<IDataEntityProperty> properties = obj.getDataEntityState().getBizChangedProperties();
		for (IDataEntityProperty ide : properties) {
			if ("abctype".equals(ide.getName())) {
				changed = true;
				break;
			}
		}
		// 单据头属性变更-清理
		if (changed) {
			clearData(obj);
			return;
		}
		// 单据分录属性变更-清理
		DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
		// The labelled break leaves both loops at the first matching field of any row.
		entryLoop:
		for (DynamicObject entry : col) {
			properties = entry.getDataEntityState().getBizChangedProperties();
			for (IDataEntityProperty ide : properties) {
				switch (ide.getName()) {
					case "requireorg":
					case "material":
					case "qty":
					case "requiredate":
					case "tracknumber":
					case "configuredcode": {
						changed = true;
						break entryLoop;
					}
				}
			}
		}
		if (changed) {
			clearData(obj);
			return;
		} 
		// 新增或者删除分录-清理
		DynamicObjectCollection query = QueryServiceHelper.query(
				obj.getDataEntityType().getName(),
				"id,entryentity.id entryid",
				new QFilter[] { new QFilter("id", "=", obj.getPkValue()) });
		// The query returns a row for each stored entry, so a count that differs from the
		// in-memory collection means rows were added or deleted.
		if (query.size() != col.size()) {
			clearData(obj);
		}
	}
	
	/**
	 * 清理运算数据
	 * @param obj 模拟方案
	 */
	private void clearData(DynamicObject obj) {
		// Changes are made in memory on the bill being saved, so they persist with that save: the
		// status goes back to A, the user and run log are cleared, three result collections are
		// emptied, and each summary row keeps its demand but loses its dates and quantities.
		obj.set("simulationuser", null);
		obj.set("simulationstatus", "A");
		obj.set("runlog", null);
		obj.getDynamicObjectCollection("treeentryentity").clear();
		obj.getDynamicObjectCollection("fieldentry").clear();
		obj.getDynamicObjectCollection("groupentryentity").clear();
		obj.getDynamicObjectCollection("entryentity").forEach(entry -> {
			entry.set("deliverydate", null);
			entry.set("promisedate", null);
			entry.set("invqty", BigDecimal.ZERO);
			entry.set("wayqty", BigDecimal.ZERO);
		});
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs its checks for the operations listed in its validate method.
		e.addValidator(new SimulationBillValidator());
	}

}
