/*
 * Checks each imported calibration row after the platform's base validation and writes row errors
 * to the import log. The constructor decodes the settings JSON cached by CalibTaskImportOp,
 * keeping the level-name-to-seq map and whether levels may come from scores. validate checks the
 * task status, whether each archive number belongs to the calibration group, and whether the level
 * name is in the map. When any error exists, it finally marks every error-free row with a success
 * note, so the sheet's result lists all rows.
 */
package kd.opmc.epa.opplugin.web.calibration.task.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 任务模式校准结果导入校验器
 */
public class CalibScoreImportTaskValidator extends AbstractEntryValidateHandler {
    private static final Log LOG = LogFactory.getLog(CalibScoreImportTaskValidator.class);

    /**
     * 校准组织 id -- 用于匹配校准对象
     */
    private String calibGroupId = "";
    /**
     * 任务 id -- 用于校验任务状态
     */
    private String taskId = "";

    /**
     * 等级名称 - seq
     */
    private Map<String, String> levelNameMap;

    /**
     * 是否开启根据分数切换等级
     */
    private boolean isOpenScoreSwitchLevel = false;

    public CalibScoreImportTaskValidator(String calibGroupId, String taskId, String extParams) {
        Map extParamMap = JSONObject.parseObject(extParams, Map.class);
        Map<String, String> levelNameMap = (Map) extParamMap.get("levelNameMap");
        this.calibGroupId = calibGroupId;
        this.taskId = taskId;
        this.levelNameMap = levelNameMap;

        // The cast unboxes, so the JSON must carry isOpenNorDisrule, which the import plugin
        // always writes.
        boolean isOpenNorDisrule = (Boolean) extParamMap.get("isOpenNorDisrule");
        String calibWay = (String) extParamMap.get("calibWay");
        // Mirrors the back-fill condition: blank levels are tolerated only for score-based
        // calibration with the rule's level flag on.
        if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay) && isOpenNorDisrule) {
            //开启等级设定-先判分后判级
            isOpenScoreSwitchLevel = true;
        }
    }

    /**
     * AFTER places this check behind the platform's base validation.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置在基础校验之后
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // 校准任务状态标记
        Boolean taskStatusMark = true;

        // 校验任务状态是否为校准中
        DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(taskId));
        // An expired or processed task blocks every row. A task id that finds no task leaves the
        // mark true, so rows pass this check.
        if (taskDyn != null) {
            String taskStatus = taskDyn.getString("taskstatus");
			if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
					|| HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
				taskStatusMark = false;
			}
        }

        //通过校准组织获取到所有的校准对象
        DynamicObject[] calibGroupObjs = new CalibGroupApplicationService().queryCalibGroupObjsByCalibGroupId(Long.valueOf(calibGroupId));
        // Group members are compared by archive number, the same key back-fill uses to locate
        // entries.
        Set<String> perfFileNumbers = Stream.of(calibGroupObjs).map(calibGroupObj -> calibGroupObj.getString("perffile.number")).collect(Collectors.toSet());

        for (ImportBillData data : billDataList) {
            // The status message is added per row but checking continues, so one row can collect
            // several messages.
            if (!taskStatusMark) {
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                        ResManager.loadKDString("只有状态为“校准中”的数据才能导入。",
                                "CalibScoreImportTaskValidator_0", "opmc-epa-opplugin", new Object[0]));
            }

            JSONObject entryentity = (JSONObject) data.getData().get("entryentity");
            String perffilenumber = (String) entryentity.get("perffilenumber");
            //判断所有的校准对象在里面是否去完全匹配
            if (!perfFileNumbers.contains(perffilenumber)) {
                String errorMsg = "";
                // A blank number gets the required-field message, and any other unmatched number
                // gets the not-found message naming it.
                if (HRStringUtils.isEmpty(perffilenumber)) {
                    errorMsg = ResManager.loadKDString("第B列的必录字段“*档案编号”无数据，请维护数据后上传。",
                            "CalibScoreImportTaskValidator_1", "opmc-epa-opplugin", new Object[0]);
                } else {
                    errorMsg = ResManager.loadKDString("第B列“*档案编号”字段维护的“{0}”未在系统中匹配到，请检查数据。",
                            "CalibScoreImportTaskValidator_2", "opmc-epa-opplugin", new Object[]{perffilenumber});
                }
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), errorMsg);
            }

            // 1. 获取校准结果中的clop等级
            String importClop = entryentity.getString("clop");
            // 2. 判断不是开启按等级切分，如果当前校准内容等级为空，就提示必录
            // 3. 如果校准内容等级部位空，就判断不在导入的等级里，提示异常，数据填写错误
            if (HRStringUtils.isEmpty(levelNameMap.get(importClop))) {
                String errorMsg = "";
                if (HRStringUtils.isEmpty(importClop)) {
                    if (!isOpenScoreSwitchLevel) {
                        errorMsg = ResManager.loadKDString("第F列的必录字段“*本次校准等级”无数据，请维护数据后上传。",
                                "CalibScoreImportTaskValidator_3", "opmc-epa-opplugin", new Object[0]);
                    }
                } else {
                    errorMsg = ResManager.loadKDString("第F列“*本次校准等级”字段维护的“{0}”下拉值填写错误，请检查数据。",
                            "CalibScoreImportTaskValidator_4", "opmc-epa-opplugin", new Object[]{importClop});
                }
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), errorMsg);
            }

            // The bcsop and ocsop values are cleared in each row's data, whether or not the row
            // failed.
            entryentity.put("bcsop", null);
            entryentity.put("ocsop", null);

        }

        // Only the first row's sheet is looked up, and rows are matched to errors by start index.
        // E.g. with rows starting at 3, 4 and 5 and an error on 4, rows 3 and 5 get the success
        // note, so every row appears in the log.
        if (billDataList.size() > 0 && importLog.getRowErrors().size() > 0) {
            Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors().get(billDataList.get(0).getSheetName());
            if (errorLogMap != null && errorLogMap.size() > 0) {
                Set<Integer> errorLine = errorLogMap.keySet();
                // 遍历所有数据行
                for (ImportBillData data : billDataList) {
                    // 对没有错误的行进行整体的错误提示
                    if (!errorLine.contains(data.getStartIndex())) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("数据校验正确",
                                        "CalibScoreImportTaskValidator_5", "opmc-epa-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
