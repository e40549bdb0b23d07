/*
 * For each work center of each entity, checks the shift rows that take part in calculation: start
 * and end times must be filled, no two such rows may overlap, and their work times may total at
 * most 24. validate passes each work-center row's shift collection and 0-based index to
 * isTimeRepeat. isTimeRepeat compares every pair of participating rows once and picks one of three
 * overlap tests according to which rows cross midnight. Rows not marked for calculation are
 * ignored throughout.
 */
package kd.mmc.mrp.opplugin.pls.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @ClassName WorkShiftEntryValidator
 * @Description 工作中心对应的工作班次分录行校验
 */
public class WorkShiftEntryValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 获取工作中心分录行集合
            DynamicObjectCollection workCenterEntry = dataEntity.getDynamicObjectCollection("workcenterentry");

            // An index loop is used because the 0-based index, plus one, is the row number shown
            // in messages.
            for(int i = 0; i < workCenterEntry.size(); i++){

                DynamicObject workCenter = workCenterEntry.get(i);

                //工作班次分录行集合
                DynamicObjectCollection workShiftEntry = workCenter.getDynamicObjectCollection("workshiftentry");

                // 各班次分录行时间不能重叠，且工作时长合计不超过24小时
                isTimeRepeat(extendedDataEntity, workShiftEntry, i);

            }

        }

    }

    /**
     * 各班次分录行时间不能重叠
     * @param extendedDataEntity 数据实体
     * @param col 班次分录行集合
     * @param workCenterRow 工作中心分录行索引
     */
    private void isTimeRepeat(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection col, int workCenterRow) {

        // 工作时长之和
        BigDecimal sumWorkTime = BigDecimal.ZERO;

        for(int i = 0; i < col.size(); i++){

            DynamicObject entry = col.get(i);

            boolean isJoinCal = entry.getBoolean("iscal");

            // Only participating rows add to the total and are checked, and the inner loop also
            // skips non-participating partners.
            if(isJoinCal){

                int workStartTime = entry.getInt("workstarttime");
                int workEndTime = entry.getInt("workendtime");

                BigDecimal workTime = entry.getBigDecimal("worktime");
                boolean isCrossDay = entry.getBoolean("iscrossday");

                // 累加每行工作时间
                sumWorkTime = sumWorkTime.add(workTime);

                // A negative time is treated as not filled in; 0 passes as a valid time.
                if (workStartTime < 0) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行工作中心对应的班次能力分录第%2$s行工作开始时间不能为空。", "WorkShiftEntryValidator_0", "mmc-mrp-opplugin"), workCenterRow + 1, i + 1));
                }

                if (workEndTime < 0) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行工作中心对应的班次能力分录第%2$s工作结束时间不能为空。", "WorkShiftEntryValidator_1", "mmc-mrp-opplugin"), workCenterRow + 1, i + 1));
                }

                // Starting at i + 1 compares each pair once. Each overlapping pair yields one
                // message, so several overlapping pairs repeat the same work-center row's message.
                for(int j = i + 1; j < col.size(); j++){

                    DynamicObject obj = col.get(j);

                    boolean isCal = obj.getBoolean("iscal");

                    if(isCal){

                        int start = obj.getInt("workstarttime");
                        int end = obj.getInt("workendtime");
                        boolean cross = obj.getBoolean("iscrossday");

                        // 判断两班次时间段是否重叠
                        boolean currentCrossDayOverlap = isCurrentCrossDayOverlap(isCrossDay, cross, workStartTime, workEndTime, start, end);
                        boolean sameDayOverlap = isSameDayOverlap(isCrossDay, cross, workStartTime, workEndTime, start, end);
                        // For example, same-day 8..17 against cross-day 22..6 gives 17 >= 22 false
                        // and 8 <= 6 false, so there is no overlap. Same-day 5..8 instead gives 8
                        // >= 22 false but 5 <= 6 true, so it overlaps.
                        boolean otherCrossDayOverlap = isOtherCrossDayOverlap(isCrossDay, cross, workStartTime, workEndTime, start, end);

                        // At most one helper can be true per pair, because each one requires a
                        // different combination of cross-day flags.
                        if(currentCrossDayOverlap || sameDayOverlap || otherCrossDayOverlap || (isCrossDay && cross)){
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行工作中心对应的班次能力分录时间段有重叠。", "WorkShiftEntryValidator_2", "mmc-mrp-opplugin"), workCenterRow + 1));
                        }

                    }

                }

            }

        }

        // A total of exactly 24 passes; 24.5 fails.
        if(sumWorkTime.compareTo(new BigDecimal(24)) > 0){
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行工作中心对应的班次能力分录工作时长超过24小时。", "WorkShiftEntryValidator_3", "mmc-mrp-opplugin"), workCenterRow + 1));
        }

    }

    /**
     * 当前班次跨天，其他班次不跨天
     */
    private boolean isCurrentCrossDayOverlap(boolean isCrossDay, boolean cross, int workStartTime, int workEndTime, int start, int end){

        // A cross-day shift covers from its start to midnight and from midnight to its end, so a
        // same-day shift overlaps if it ends at or after that start or begins at or before that
        // end. Two cross-day shifts both cover midnight and always overlap.
        return isCrossDay && !cross && (workStartTime <= end || workEndTime >= start);

    }

    /**
     * 均不为跨天
     */
    private boolean isSameDayOverlap(boolean isCrossDay, boolean cross, int workStartTime, int workEndTime, int start, int end){

        // The intervals are closed at both ends, so 8..12 and 12..16 count as overlapping: max(8,
        // 12) = 12 <= min(12, 16) = 12.
        return !isCrossDay && !cross && Math.max(workStartTime, start) <= Math.min(workEndTime, end);

    }

    /**
     * 当前班次不跨天，其他班次跨天
     */
    private boolean isOtherCrossDayOverlap(boolean isCrossDay, boolean cross, int workStartTime, int workEndTime, int start, int end){

        // Mirror of isCurrentCrossDayOverlap with the roles of the two shifts swapped.
        return !isCrossDay && cross && (workEndTime >= start || workStartTime <= end);

    }

}
