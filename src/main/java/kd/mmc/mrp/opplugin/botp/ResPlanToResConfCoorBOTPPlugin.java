/*
 * Checks the source rows before a tool-resource conflict coordination bill is built, and lets the
 * conversion proceed only when the non-zero resource values across all rows name exactly one tool
 * resource. Otherwise it throws a business exception that stops the conversion.
 */
package kd.mmc.mrp.opplugin.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;

/**
 * 资源计划转生成工具资源冲突协调
 *
 */
public class ResPlanToResConfCoorBOTPPlugin extends AbstractConvertPlugIn {


    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // 字段映射关系
        Map<String, DynamicProperty> dicMap = e.getFldProperties();
        // 源数据
        List<DynamicObject> dataList = e.getSourceRows();
        // With no source rows, the check is skipped and the conversion continues.
        if (dataList == null || dataList.size() <= 0) {
            return;
        }
        //工具资源
        Set<Long> toolResIds = new HashSet<>(18);
        for (DynamicObject data : dataList) {
            Long toolResId = (Long) dicMap.get("resource").getValue(data);
            // Rows whose resource is 0 are ignored and do not count toward the distinct set.
            if (toolResId == 0) {
                continue;
            }
            if (toolResIds.add(toolResId)) {
                toolResIds.add(toolResId);
            }
        }
        // Both zero and several distinct resources fail. Example: resources 5, 5 and 0 give {5}
        // and pass; 5 and 7 give two and throw; all zeros give an empty set and throw.
        if (toolResIds.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("单据转换失败，生成工具资源冲突协调需要选择相同工具资源。", "ResPlanToResConfCoorBOTPPlugin_0",
                    "mmc-mrp-opplugin", new Object[0]));
        }
    }


}
