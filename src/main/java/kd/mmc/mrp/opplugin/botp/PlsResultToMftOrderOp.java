/*
 * Converts scheduling results into production orders. afterBuildQueryParemeter adds the source
 * fields that later steps read. afterGetSourceData stores the source rows and replaces each row's
 * materiel_code with the ID of the material production-info record for that row's org, failing the
 * conversion if there is none. afterConvert pairs target bills with source rows by index, sets
 * every entry's planned begin and end from pls_date plus the work start and end seconds, then
 * fills the production unit and qty. afterConvert reads the rows stored by afterGetSourceData, so
 * it depends on that event having run first on the same instance.
 */
package kd.mmc.mrp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.business.helper.BillUnitAndQtytHelper;
import kd.mmc.mrp.model.enums.PrecisionAccountEnum;

public class PlsResultToMftOrderOp extends AbstractConvertPlugIn {

    /** 缓存Map */
    protected Map<String, String> cacheMap = new HashMap<>();

    /**
     * This is instance state shared across events: set in afterGetSourceData and read back in
     * afterConvert.
     */
    private List<DynamicObject> sourceDataList;

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // These fields are not otherwise mapped, so they must be added to the source query before
        // the later events can read them through getFldProperties.
        e.addSrcField("source_order_billno");
        e.addSrcField("source_order_type");
        e.addSrcField("pls_date");
        e.addSrcField("workstarttime");
        e.addSrcField("workendtime");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        Map<String, DynamicProperty> dicMap = e.getFldProperties();
        List<DynamicObject> dataList = e.getSourceRows();
        setSourceDataList(dataList);
        for (DynamicObject data : dataList) {
            // materiel_code holds the master material ID here; it is swapped for a production-info
            // ID below.
            Long materId = (Long) dicMap.get("materiel_code").getValue(data);
            Long org = (Long) dicMap.get("production_org").getValue(data);
            String billno = (String) dicMap.get("source_order_billno").getValue(data);
            dicMap.get("production_org").setValue(data, org);
            // 物料生产信息
            DynamicObjectCollection infos = MaterialInfoBOTPUtil.getMaterialInfo4Org(materId, org, "bd_materialmftinfo", "id");
            // If no record matches, the exception names the source bill number and stops the whole
            // conversion, not just this row.
            if (infos != null && !infos.isEmpty()) {
                // 物料信息
                dicMap.get("materiel_code").setValue(data, infos.get(0).getLong("id"));
            } else {
                // 物料生产信息
                throw new KDBizException(String.format(ResManager.loadKDString("来源订单编号“%s”的物料不存在物料生产信息。", "PlsResultToMftOrderOp_0", "mmc-mrp-opplugin", new Object[0]),
                        billno));
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        //目标的多个对象
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Selects the target bills by the target main type.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<DynamicObject> sourceDataList = getSourceDataList();
        // 字段映射关系
        Map<String, DynamicProperty> dicMap = e.getFldProperties();
        // 异常
        StringBuilder errorMsg = new StringBuilder();
        // 排程失败
        Set<Long> errorOrgs = new HashSet<>(8);
        if (entitys == null || entitys.length == 0) {
            return;
        }
        //计划结果和生产订单是一对一关系
        for (int i = 0; i < entitys.length; i++) {
            // Bills and source rows are paired by position, so when there are fewer source rows
            // than bills, no bill is filled.
            if (sourceDataList.size() >= entitys.length) {
                DynamicObject sourceData = sourceDataList.get(i);
                DynamicObject bill = entitys[i].getDataEntity();
                //生产订单头信息
                //排程开始时间
                Date plsDate = (Date) dicMap.get("pls_date").getValue(sourceData);
                //源头订单编号
                String billno = (String) dicMap.get("source_order_billno").getValue(sourceData);
                //生产组织
                Long orgid = (Long) dicMap.get("production_org").getValue(sourceData);
                //工作开始时间
                int workstarttime = (Integer) dicMap.get("workstarttime").getValue(sourceData);
                //工作结束时间
                int workendtime = (Integer) dicMap.get("workendtime").getValue(sourceData);
                // Work times are seconds from the start of the day; an end before the start means
                // the shift crosses midnight. Example: start 79200 (22:00) and end 21600 (06:00)
                // make the end 108000, which is 06:00 on the following day.
                if (workendtime < workstarttime) {
                    workendtime = 24 * 60 * 60 + workendtime;
                }
                // Multiplying by 1000L turns the seconds into a long millisecond offset added to
                // the scheduling date.
                Date startDate = new Date(plsDate.getTime() + workstarttime * 1000L);
                Date endDate = new Date(plsDate.getTime() + workendtime * 1000L);
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
                // The bill's times are still computed, but a bill with no entries, or whose org is
                // in errorOrgs, gets no entry values.
                if (errorOrgs.contains(orgid) || entries == null || entries.isEmpty()) {
                    continue;
                }
                //生产订单分录处理
                for (DynamicObject entry : entries) {
                    //生产订单分录计划开始时间
                    entry.set("planbegintime", startDate);
                    //生产订单分录计划结束时间
                    entry.set("planendtime", endDate);
                    //物料信息
                    DynamicObject materialInfo = entry.getDynamicObject("material");
                    if (materialInfo == null) {
                        // A missing material, production unit, base unit, zero base qty or zero
                        // rate skips only this entry; later entries and bills are still filled.
                        continue;
                    }
                    // The master material, not the info record, is the material passed to the rate
                    // lookup.
                    DynamicObject material = materialInfo.getDynamicObject("masterid");
                    //生产计量单位
                    DynamicObject materialUnit = materialInfo.getDynamicObject("mftunit");
                    if (materialUnit == null) {
                        continue;
                    }
                    //填充生产计量单位
                    entry.set("unit", materialUnit);
                    //基础单位
                    DynamicObject baseunit = entry.getDynamicObject("baseunit");
                    //基本数量
                    BigDecimal baseqty = entry.getBigDecimal("baseqty");
                    if (baseunit == null || BigDecimal.ZERO.compareTo(baseqty) == 0) {
                        continue;
                    }
                    // Rate converts between the production unit and base unit; unlike the sibling
                    // plugin, a zero rate skips the entry instead of defaulting to 1.
                    BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) materialUnit.getPkValue(),
                            (Long) baseunit.getPkValue(), cacheMap);
                    if (unitRate == null || BigDecimal.ZERO.compareTo(unitRate) == 0) {
                        continue;
                    }
                    //生产数量
                    BigDecimal qty = BigDecimal.ZERO;
                    // Example: baseqty 25, rate 12, precision 0 and an up-rounding mode give qty
                    // 3.
                    if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                        // 目标主数量
                        qty = baseqty.divide(unitRate, materialUnit.getInt("precision"),
                                PrecisionAccountEnum.getEnumByVal(materialUnit.getInt("precisionaccount")));
                    }
                    // Entries that reach this line always get qty written, replacing the converted
                    // value.
                    entry.set("qty", qty);
                }
            }
        }
        if (errorMsg.length() > 0) {
            errorMsg.append(ResManager.loadKDString("检查是否已完成生产事务类型初始化操作", "PlsResultToMftOrderOp_2", "mmc-mrp-opplugin", new Object[0]));
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * Returns the rows stored by afterGetSourceData; the value stays null until that event runs.
     */
    public List<DynamicObject> getSourceDataList() {
        return sourceDataList;
    }

    public void setSourceDataList(List<DynamicObject> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }
}
