/*
 * Checks each scheduling-scheme entity for calculation-result sub-rows that take part in
 * scheduling but have a complete result of zero or below, and reports at most one error per
 * entity. validate walks the entities, and validateCompleteResult scans every work-center row and
 * each of its result sub-rows.
 */
package kd.mmc.mrp.opplugin.pls.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 参与排程计算的能力项校验
 */
public class CompleteResultValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            // 参与排程计算的能力项
            validateCompleteResult(extendedDataEntity);

        }

    }

    /**
     * 参与排程计算的能力项应大于0
     *
     * @param extendedDataEntity 数据实体
     */
    private void validateCompleteResult(ExtendedDataEntity extendedDataEntity) {

        //工作中心分录行集合
        DynamicObjectCollection workCenterEntry = extendedDataEntity.getDataEntity().getDynamicObjectCollection("workcenterentry");

        // This is a flag rather than an immediate error, so an entity with several bad sub-rows
        // gets a single message.
        boolean hasNonPositiveResult = false;

        for (DynamicObject workCenter : workCenterEntry) {

            // 计算结果项子分录
            DynamicObjectCollection calcResultEntry = workCenter.getDynamicObjectCollection("calcresultsubentry");

            for (DynamicObject calcResult : calcResultEntry) {

                // Sub-rows not marked for calculation are skipped whatever their result.
                if (calcResult.getBoolean("ispartincalc_1")) {

                    // A blank result is read as zero, so it fails the check below just as an
                    // explicit 0 or a negative value does.
                    BigDecimal completeResult = StringUtils.isBlank(calcResult.getString("completeresult")) ? BigDecimal.ZERO : new BigDecimal(calcResult.getString("completeresult"));

                    if (completeResult.compareTo(BigDecimal.ZERO) <= 0) {
                        hasNonPositiveResult = true;
                    }

                }

            }

        }

        if (hasNonPositiveResult) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("参与排程计算能力项应大于0。", "CompleteResultValidator_0", "mmc-mrp-opplugin")));
        }

    }

}
