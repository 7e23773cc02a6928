/*
 * Validates an activity before save with two independent checks, so one entity can collect two
 * errors. For a stored activity that is executing, it rejects a change to the period start or end
 * date. For every activity, it rejects the save when the application service reports an existing
 * activity for the same execute scheme and year.
 */
package kd.opmc.epa.opplugin.web.activity.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

public class EvaluationActivitySaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        AssessActivityApplicationService assessActivityApplicationService =new AssessActivityApplicationService();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();

            // A null or 0L key marks a new activity, so the date check is skipped and only the
            // scheme check runs.
            if(pkValue != null && !pkValue.equals(0L)){
                DynamicObject activityDynObj = assessActivityApplicationService.queryOne(pkValue);
                // Stored dates pass through HRDateTimeUtils.dateFormatDate before comparison,
                // while the entity's dates are compared as they are.
                Date dbPeriodStartDate = HRDateTimeUtils.dateFormatDate(activityDynObj.getDate("periodstartdate"));
                Date dbPeriodEndDate = HRDateTimeUtils.dateFormatDate(activityDynObj.getDate("periodenddate"));
                Date modelPeriodStartDate = dataEntity.getDate("periodstartdate");
                Date modelPeriodEndDate = dataEntity.getDate("periodenddate");
                // The date change is blocked only while the stored status is executing; an
                // activity still waiting to execute may move its period freely.
                if((!dbPeriodStartDate.equals(modelPeriodStartDate) || !dbPeriodEndDate.equals(modelPeriodEndDate)) && ActivityStatusEnum.EXECUTING.getValue().equals(activityDynObj.getString("activitystatus"))){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("考核活动已启动，不支持修改考核周期起止日期。", "EvaluationActivitySaveValidator_0", "opmc-epa-opplugin"));
                }
            }

            long executeSchemeId = dataEntity.getLong("executescheme.id");
            Date year = dataEntity.getDate("year");

            // The entity's own id is passed along with the scheme id and year to the existence
            // check.
            boolean existActivityByExecuteScheme = assessActivityApplicationService.isExistActivityByExecuteSchemeId(executeSchemeId ,year,dataEntity.getLong("id") );
            if(existActivityByExecuteScheme){
                String errorMessage = String.format(ResManager.loadKDString("考核执行计划“%s”已生成当前“考核周期”的考核活动，请检查后重试。",
                        "EvaluationActivitySaveValidator_1", "opmc-epa-formplugin"), dataEntity.getString("executescheme.name"));
                this.addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }
}
