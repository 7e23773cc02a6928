/*
 * Application service of the imported indicator scores of an activity's evaluation objects. A
 * staging row (epa_importindsoi: actevalobj, indicator, evaluator, score) is written onto the
 * indicator rows of the tasks of the object's current evaluation process, evalflowins
 * (epa_evaltaskentry), for that indicator, those of the evaluator's task only when the row names
 * one; the row is then marked written ("1"), or not written ("2") when the object has no such
 * indicator row.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 指标评分导入应用服务
 */
public class IndicatorScoreImportApplicationService {
    private static final Log LOG = LogFactory.getLog(IndicatorScoreImportApplicationService.class);

    public void processScoreOfIndicator(DynamicObject[] importRows) {
        HRBaseServiceHelper taskEntryHelper = new HRBaseServiceHelper("epa_evaltaskentry");
        for (DynamicObject importRow : importRows) {
            QFilter filter = new QFilter("rutask.flowruproc", QCP.equals, importRow.getLong("actevalobj.evalflowins.id"))
                    .and("indicator", QCP.equals, importRow.getLong("indicator.id"));
            if (importRow.getLong("evaluator.id") != 0L) {
                filter = filter.and("rutask.handler", QCP.equals, importRow.getLong("evaluator.id"));
            }
            DynamicObject[] taskEntries = taskEntryHelper.query("score", new QFilter[]{filter});
            for (DynamicObject taskEntry : taskEntries) {
                taskEntry.set("score", importRow.get("score"));
            }
            taskEntryHelper.save(taskEntries);
            importRow.set("processstatus", taskEntries.length == 0 ? "2" : "1");
            LOG.info("imported indicator score " + importRow.getLong("id") + " written to " + taskEntries.length + " task rows");
        }
        new HRBaseServiceHelper("epa_importindsoi").save(importRows);
    }
}
