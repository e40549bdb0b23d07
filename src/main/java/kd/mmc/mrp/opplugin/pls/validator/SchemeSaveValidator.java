/*
 * Runs save-time checks on a scheduling scheme: the shift or shift-system choice, the
 * material-category rows with their work-center priorities, and the per-work-center result
 * sub-rows. validate runs the three checks in order for each entity and reuses collections it
 * creates once. validateMaterialCategory must run before validateCalcResult, because it fills
 * noWorkList with the work-center/material pairs whose priority is 0, and validateCalcResult then
 * skips those pairs. The list is cleared after each entity so pairs never carry over between
 * entities. Each check adds errors instead of stopping, so one save can report many problems.
 */
package kd.mmc.mrp.opplugin.pls.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 保存
 */
public class SchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Holds the priorities already seen within one material-category row.
        // validateMaterialCategory clears it after each row, so equal priorities in different rows
        // are allowed.
        Set<Integer> uniqueSet = new HashSet<>();

        // Counts participating rows, keyed by work center and material number (or material-group
        // number). validateCalcResult clears both maps after each work-center row.
        Map<String, Integer> materialCountMap = new HashMap<>(16);

        Map<String, Integer> materialGroupCountMap = new HashMap<>(16);

        // Entries take the form workCenterId_materialId, e.g. "1001_55", built from ids rather
        // than numbers.
        List<String> noWorkList = new ArrayList<>(10);

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            // 班制/班次可能为必填
            validateWorkShift(extendedDataEntity);

            // 物料类别/工作中心
            validateMaterialCategory(extendedDataEntity, uniqueSet, noWorkList);

            // 计算结果项子项
            validateCalcResult(extendedDataEntity, materialCountMap, materialGroupCountMap, noWorkList);

            noWorkList.clear();

        }

    }

    /**
     * 校验班制/班次
     *
     * @param extendedDataEntity 数据实体
     */
    private void validateWorkShift(ExtendedDataEntity extendedDataEntity) {

        // 是否启用班制
        Boolean isClassSystem = (Boolean) extendedDataEntity.getValue("isclasssystem");

        // 班制
        Long classSystemId = (Long) extendedDataEntity.getValue("classsystem_id");

        // 班次
        Long workShiftId = (Long) extendedDataEntity.getValue("workshift_id");

        // A zero id means nothing was picked. With shift systems enabled a shift system is
        // required; otherwise a single shift is required instead.
        if (isClassSystem && classSystemId == 0) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用班制时，“班制”为必填项。", "SchemeSaveValidator_5", "mmc-mrp-opplugin")));
        }

        if (!isClassSystem && workShiftId == 0) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("未启用班制时，“班次”为必填项。", "SchemeSaveValidator_6", "mmc-mrp-opplugin")));
        }

    }

    /**
     * 校验计算结果项子项
     *
     * @param extendedDataEntity   数据实体
     * @param materialCountMap      物料计数集合
     * @param materialGroupCountMap 物料组计数集合
     * @param noWorkList            含优先级为0的工作中心和物料
     */
    private void validateCalcResult(ExtendedDataEntity extendedDataEntity, Map<String, Integer> materialCountMap, Map<String, Integer> materialGroupCountMap, List<String> noWorkList) {

        // 工作中心集合
        DynamicObjectCollection workCenterColl = extendedDataEntity.getDataEntity().getDynamicObjectCollection("workcenterentry");

        for (DynamicObject workCenter : workCenterColl) {

            // 行号
            int seq = workCenter.getInt("seq");
            // 工作中心id
            long workCenterId = workCenter.getLong("workcenter_number_id");

            DynamicObjectCollection calcResultColl = workCenter.getDynamicObjectCollection("calcresultsubentry");

            for (DynamicObject calcResult : calcResultColl) {

                // 类别
                String category = calcResult.getString("category_2");
                // Category "A" reads the material fields; any other value, including null, reads
                // the material-group fields.
                String id = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
                String number = "A".equals(category) ? "material_2.masterid.number" : "materialgroup_2.number";

                // 若计算结果项子项的物料/工作中心在物料类别子项中优先级为0，计算结果项子项不参与计算。
                Long materialId = calcResult.getLong(id);
                String materialNumber = calcResult.getString(number);
                // Pairs whose priority is 0 in the material-category rows are left out of the
                // counts entirely, so they can neither satisfy nor break the one-row rule.
                if (noWorkList.contains(workCenterId + "_" + materialId)) {
                    continue;
                }

                boolean isPartInCalc = calcResult.getBoolean("ispartincalc_1");

                // Key is built from the number, not the id, e.g. work center 1001 and number "M01"
                // give "1001_M01"; the message later shows the part after the first underscore. A row
                // with no material or group counts under an empty number.
                String key = Long.toString(workCenterId).concat("_").concat(materialNumber == null ? "" : materialNumber);

                if ("A".equals(category)) {

                    // A non-participating row still creates its key with count 0, so a material
                    // whose rows are all unticked is reported too.
                    int count = materialCountMap.computeIfAbsent(key, k -> 0);
                    materialCountMap.put(key, isPartInCalc ? count + 1 : count);

                } else {

                    int count = materialGroupCountMap.computeIfAbsent(key, k -> 0);
                    materialGroupCountMap.put(key, isPartInCalc ? count + 1 : count);

                }

            }

            // 物料 & 工作中心重复校验
            for (Map.Entry<String, Integer> entry : materialCountMap.entrySet()) {

                int count = entry.getValue();

                // Exactly one participating row is required. A count of 0 (none ticked) or of 2 or
                // more (e.g. two ticked rows for "1001_M01") raises an error, reported with the
                // work-center row's seq.
                if (count != 1) {

                    String key = entry.getKey();

                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“工作中心分录”第%d行,“计算结果项子分录”物料“%s”有且只有一行能参与排程计算。", "SchemeSaveValidator_0", "mmc-mrp-opplugin"),
                            seq, key.substring(key.indexOf('_') + 1)));

                }

            }

            // 物料组 & 工作中心重复校验
            for (Map.Entry<String, Integer> entry : materialGroupCountMap.entrySet()) {

                int count = entry.getValue();

                if (count != 1) {

                    String key = entry.getKey();

                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“工作中心分录”第%d行,“计算结果项子分录”物料控制组“%s”有且只有一行能参与排程计算。", "SchemeSaveValidator_1", "mmc-mrp-opplugin"),
                            seq, key.substring(key.indexOf('_') + 1)));

                }

            }

            // Clearing per work-center row keeps one row's counts from mixing into the next row's
            // checks and messages.
            materialCountMap.clear();
            materialGroupCountMap.clear();

        }

    }

    /**
     * 校验物料类别
     *
     * @param extendedDataEntity 数据实体
     * @param uniqueSet          优先级设置不重复
     * @param noWorkList         含优先级为0的工作中心和物料
     */
    private void validateMaterialCategory(ExtendedDataEntity extendedDataEntity, Set<Integer> uniqueSet, List<String> noWorkList) {

        //物料类别分录行集合
        DynamicObjectCollection materialCategories = extendedDataEntity.getDataEntity().getDynamicObjectCollection("matcategoryentry");

        for (DynamicObject materialCategory : materialCategories) {

            // 行号
            int seq = materialCategory.getInt("seq");

            // 类别
            String category = materialCategory.getString("category");

            String key = "A".equals(category) ? "material_id" : "materialgroup_id";

            String name = "A".equals(category) ? ResManager.loadKDString("物料", "SchemeSaveValidator_7", "mmc-mrp-opplugin") : ResManager.loadKDString("物料控制组", "SchemeSaveValidator_8", "mmc-mrp-opplugin");

            // 物料 | 物料控制组
            long materialId = materialCategory.getLong(key);

            // An empty material or group stops this row's checks, so its work-center priorities
            // are not examined.
            if (materialId == 0) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写“物料类别分录”第%d行:“%s”。", "SchemeSaveValidator_9", "mmc-mrp-opplugin"), seq, name));
                continue;
            }

            DynamicObjectCollection workCenters = materialCategory.getDynamicObjectCollection("workcentersubentry");

            for (DynamicObject workCenter : workCenters) {

                // 工作中心
                long workCenterId = workCenter.getLong("workcenter_id");

                // 优先级
                int priority = workCenter.getInt("priority");

                // Priority 0 marks the pair as not working, and such rows are exempt from the
                // duplicate check.
                if (priority == 0) {
                    noWorkList.add(workCenterId + "_" + materialId);
                }

                // Set.add returns false when the priority is already present. For example,
                // priorities 1, 2, 1 in one row give one error, for the second 1.
                if (priority != 0 && !uniqueSet.add(priority)) {

                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“物料类别分录”第%1$d行,“工作中心子分录”存在相同的优先级: %2$d。", "SchemeSaveValidator_4", "mmc-mrp-opplugin"),
                            seq, priority));

                }

            }

            uniqueSet.clear();

        }

    }

}
