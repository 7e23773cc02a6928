/*
 * Save operation for imported indicator score rows. Before the save transaction, it copies the
 * administrative organization id and person id from each row's linked evaluation object onto the
 * row. After the transaction, it passes the same rows to the score import service for indicator
 * score processing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.importindsoi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;

/**
 * @description: 活动下导入的评估对象指标评分结果暂存表
 */
public class IndScoreSavaOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This runs inside the before-transaction step, so the copied ids are saved with the row
        // and are present when the service reads it afterwards.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("affiliateadminorg", dataEntity.getLong("actevalobj.affiliateadminorg.id"));
            dataEntity.set("person", dataEntity.getLong("actevalobj.person.id"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        IndicatorScoreImportApplicationService indicatorScoreImportApplicationService = new IndicatorScoreImportApplicationService();
        indicatorScoreImportApplicationService.processScoreOfIndicator(dataEntities);
    }
}
