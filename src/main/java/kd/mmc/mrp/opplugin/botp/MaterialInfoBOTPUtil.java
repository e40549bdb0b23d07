/*
 * Queries the records of a given material-info entity that belong to a master material and are
 * visible to an organization, limited to status C and enable 1, returning only the requested
 * fields.
 */
package kd.mmc.mrp.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialInfoBOTPUtil {

    /**
     * 获取指定组织下的物料信息
     *
     * @param materialId
     * @param orgId
     * @param materialInfoEntityKey
     * @param selectFields
     * @return
     */
    public static DynamicObjectCollection getMaterialInfo4Org(Long materialId, Long orgId, String materialInfoEntityKey, String selectFields) {
        // 物料信息的使用组织
        QFilter orgIdFilter = BaseDataServiceHelper.getBaseDataProFilter(materialInfoEntityKey, orgId, "id");
        // 物料基本信息
        QFilter qFilterMater = new QFilter("masterid", "=", materialId);
        // 使用状态
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        // 启用状态
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // All four filters must match; the org filter comes from the base-data helper, and the
        // caller chooses the entity and fields.
        return QueryServiceHelper.query(materialInfoEntityKey, selectFields,
                new QFilter[]{qFilterMater, orgIdFilter, qFilterStatus, qFilterEnable});
    }
}
