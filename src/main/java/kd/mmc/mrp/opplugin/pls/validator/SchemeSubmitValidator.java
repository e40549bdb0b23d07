/*
 * Blocks submission of a scheme unless at least one data-source row is marked to take part in
 * scheduling calculation; each entity gets at most one error.
 */
package kd.mmc.mrp.opplugin.pls.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 提交校验
 */
public class SchemeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            // 数据源
            validateDataSource(extendedDataEntity);

        }

    }

    /**
     * 数据源
     *
     * @param extendedDataEntity 数据实体
     */
    private void validateDataSource(ExtendedDataEntity extendedDataEntity) {

        //数据源分录行集合
        DynamicObjectCollection dataSourceColl = extendedDataEntity.getDataEntity().getDynamicObjectCollection("datasourceentry");

        boolean hasCalc = false;

        for (DynamicObject dataSource : dataSourceColl) {

            // The loop keeps going after a match, but one ticked row is enough to pass.
            boolean isCalc = dataSource.getBoolean("ispartincalc");

            if (isCalc) {
                hasCalc = true;
            }

        }

        // An empty data-source collection also leaves hasCalc false and so raises the error.
        if (!hasCalc) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("无参与排程计算的数据源。", "SchemeSubmitValidator_0", "mmc-mrp-opplugin")));
        }

    }

}
