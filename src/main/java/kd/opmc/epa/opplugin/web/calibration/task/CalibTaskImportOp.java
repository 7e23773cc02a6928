/*
 * Handles the import of calibration results in task mode. afterInitContext runs first. It reads
 * the calibration group's normal-distribution rule and performance levels, and picks which
 * template columns skip validation. It then stores the rule flag, the calibration way and a
 * level-name-to-seq map as JSON under "extParam" in the page cache. beforeInitValidator passes
 * that JSON, with the task and group ids, to CalibScoreImportTaskValidator, and beforeBackFillData
 * reads it again to turn each row into entry values and saved calibration records. Both later
 * hooks depend on the cache entry written by the first.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.opplugin.web.calibration.task.validator.CalibScoreImportTaskValidator;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * @Description 任务模式下评分-校准评分结果导入接口
 */
public class CalibTaskImportOp implements HREntryImportPlugin {
	private static final Log LOG = LogFactory.getLog(CalibTaskImportOp.class);
	/**
	 * Base set of columns that skip template validation. Each hook copies it into its own list
	 * before adding mode-specific columns, so the shared static list is never changed after class
	 * loading.
	 */
	private static final ArrayList ignoreValidateField = new ArrayList();
	static {
		ignoreValidateField.add("name");
		ignoreValidateField.add("number");
		ignoreValidateField.add("entryentity_id");
		ignoreValidateField.add("bclop");
		ignoreValidateField.add("bcsop");
		ignoreValidateField.add("ocsop");
		ignoreValidateField.add("oclop");
		ignoreValidateField.add("description");
		ignoreValidateField.add("adminorg");
		ignoreValidateField.add("position");
		ignoreValidateField.add("jobname");
		ignoreValidateField.add("joblevel");
		ignoreValidateField.add("jobseq");
		ignoreValidateField.add("bcloptext");
		ignoreValidateField.add("ocloptext");

		ignoreValidateField.add("perffile");
		ignoreValidateField.add("adminorg");
		ignoreValidateField.add("position");
		ignoreValidateField.add("jobname");
		ignoreValidateField.add("joblevel");
		ignoreValidateField.add("jobseq");
	}

	@Override
	public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
		DynamicObject dataEntity = args.getDataModel().getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
		// An empty entry collection skips both the back-fill and the record save.
		if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
			// Entries are indexed by perffilenumber. When two entries share a number the first one
			// is kept, so later duplicates are never back-filled.
			Map<String, DynamicObject> perfFileNumberToDy = dynamicObjectCollection.stream().collect(Collectors.toMap(dy -> dy.getString("perffilenumber"), dy -> dy, (a, b) -> a));

			DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");
			String extParams = args.getFormView().getPageCache().get("extParam");
			Map extParamMap = JSONObject.parseObject(extParams, Map.class);
			// The cast unboxes, so it relies on afterInitContext having stored isOpenNorDisrule in
			// the cached JSON.
			boolean isOpenNorDisrule = (Boolean) extParamMap.get("isOpenNorDisrule");
			String calibWay = (String) extParamMap.get("calibWay");
			boolean isOpenScoreSwitchLevel = false;
			long nordisruleId = 0L;
			// Deriving a level from a score needs all three conditions: score-based calibration,
			// the rule's level flag turned on, and a rule still attached to the group. The rule id
			// is then kept for the calculation below.
			if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay) && isOpenNorDisrule) {
				//开启等级设定-先判分后判级
				DynamicObject nordisrule = calibGroupDyn.getDynamicObject("nordisrule");
				if (nordisrule != null) {
					nordisruleId = nordisrule.getLong("id");
					isOpenScoreSwitchLevel = true;
				}

			}

			Map<String, String> levelNameMap = (Map) extParamMap.get("levelNameMap");
			List<ImportBillData> rowData = args.getRowData();
			for (int i = 0; i < rowData.size(); i++) {
				ImportBillData importBillData = rowData.get(i);
				JSONObject entryentity = (JSONObject) importBillData.getData().get("entryentity");
				String importPerfFileNumber = entryentity.getString("perffilenumber");
				//回填数据
				DynamicObject calibRecordDy = perfFileNumberToDy.get(importPerfFileNumber);
				// Import rows whose archive number matches no entry are skipped here.
				if (calibRecordDy != null) {
					String importClop = entryentity.getString("clop");
					BigDecimal importCsop = entryentity.getBigDecimal("csop");

					// 如果启用了根据分值切换等级的选项，计算并设置新的等级
					if (isOpenScoreSwitchLevel && null != importCsop && null == importClop) {
						importClop = CalibGroupNordisRuleHelper
								.calculateLevelStringByScore(importCsop, nordisruleId);
					}
					// The level name, typed or derived, is swapped for its seq through
					// levelNameMap, so the entry stores the seq string, and a name missing from
					// the map becomes null. E.g. with levels A→1 and B→2, a row with clop "B"
					// stores "2".
					importClop = levelNameMap.get(importClop);
					calibRecordDy.set("clop", importClop);
					calibRecordDy.set("csop", importCsop);
					calibRecordDy.set("remark", entryentity.getString("remark"));
				}
			}
			// Records are built from every entry of the group, not just the rows present in the
			// sheet, so entries without an import row are saved with their current values.
			List<DynamicObject> calibRecords = new ArrayList<>(10);
			// Long.valueOf expects the taskId and pkId custom parameters to be numeric strings
			// passed when the form was opened.
			Long taskId = Long.valueOf((String) args.getFormView().getFormShowParameter().getCustomParam("taskId"));
			Long calibGroupId = Long.valueOf((String) args.getFormView().getFormShowParameter().getCustomParam("pkId"));
			DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
			DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
			//创建校准记录
			perfFileNumberToDy.values().forEach(entry -> calibRecords.add(CalibrationBusinessUtils.generateCalibRecord(entry, ruTask, calibActivity)));
			new CalibGroupApplicationService().saveCalibRecordByTaskId(calibRecords, taskId, calibGroupId);
		}
	}

	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
		// Rebuilds the ignore list from the static base alone, adding csop only for level-based
		// calibration. The clop and bclop additions made in afterInitContext are not repeated
		// here.
		ArrayList<String> ignore = new ArrayList(ignoreValidateField);
		String calibWay = args.getFormView().getModel().getDataEntity().getDynamicObject("calibgroup").getString("calibway");
		if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
			// 只有按等级校准才忽略校准分数模板校验规则
			ignore.add("csop");
		}
		args.setIgnoreValidateField(ignore);
	}

	@Override
	public void afterInitContext(AfterInitContextArgs args) {
		List<String> list = new ArrayList(1);
		// perffilenumber is declared the unique key of imported rows, matching the key that
		// back-fill and the validator use to find group members.
		list.add("perffilenumber");
		args.setUniqueFields(list);
		List<String> listIgnore = new ArrayList(ignoreValidateField);

		DynamicObject dataEntity = args.getDataModel().getDataEntity(true);
		DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");

		DynamicObject nordisrule = calibGroupDyn.getDynamicObject("nordisrule");
		boolean isOpenNorDisrule = false;
		if (nordisrule != null) {
			long nordisruleId = nordisrule.getLong("id");
			//正态分布规则
			HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
			DynamicObject norDisruleObj = norDisRuleService.queryOne("isendeflevelrule,id", nordisruleId);
			// The rule counts as enabled only when the queried row exists, carries the
			// isendeflevelrule property and that flag is true. A group without a rule leaves it
			// false.
			isOpenNorDisrule = norDisruleObj != null && norDisruleObj.containsProperty("isendeflevelrule") && norDisruleObj.getBoolean("isendeflevelrule");
		}

		DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
		// Maps each level name to its seq: the name is the key the validator checks and the seq is
		// the value back-fill stores. If a name repeats, the later entry's seq overwrites the
		// earlier one.
		Map<String, String> levelNameMap = new HashMap(16);
		// perflevel is read without a null check, so the group must have a performance level set.
		DynamicObject sumPerfLevel = (new PerfLevelEntityService()).loadSingle(perfLevelDyn.getLong("id"));
		if (sumPerfLevel != null) {
			DynamicObjectCollection perfLevelEntryEntity = sumPerfLevel.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(perfLevelEntryEntity)) {
				for (DynamicObject entry : perfLevelEntryEntity) {
					levelNameMap.put(entry.getString("levelname"), entry.getString("seq"));
				}
			}
		}

		// With the rule's level flag on, the clop column is left out of template validation, and
		// blank levels are handled by the custom validator and back-fill instead.
		if (isOpenNorDisrule) {
			// 开启等级规则时忽略本次校准等级
			listIgnore.add("clop");
		}

		String calibWay = calibGroupDyn.getString("calibway");
		if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
			// 只有按等级校准才忽略校准分数模板校验规则
			listIgnore.add("csop");
		}
		// 忽略本次绩效等级
		listIgnore.add("bclop");

		Map<String, Object> extParam = new HashMap(16);
		extParam.put("isOpenNorDisrule", isOpenNorDisrule);
		extParam.put("levelNameMap", levelNameMap);
		extParam.put("calibWay", calibWay);
		// Serialised so the validator and back-fill hooks, which run later against the same form
		// view, can rebuild the same settings from the page cache.
		args.getFormView().getPageCache().put("extParam", JSONObject.toJSONString(extParam));
		args.setIgnoreValidateField(listIgnore);
	}

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		// The validator gets the same ids and cached settings that back-fill uses, so a level it
		// accepts is one that back-fill can map to a seq.
		String taskId = (String) args.getFormView().getFormShowParameter().getCustomParam("taskId");
		String calibGroupId = (String) args.getFormView().getFormShowParameter().getCustomParam("pkId");
		String extParams = args.getFormView().getPageCache().get("extParam");
		args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new CalibScoreImportTaskValidator(calibGroupId, taskId, extParams));
	}
}
