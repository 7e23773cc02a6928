/*
 * Re-adds activity evaluation objects that had exited, rebuilding them in both the assessment
 * scheme and the activity. Inside the operation transaction it deletes the scheme's assessment
 * objects for the selected performance files, then the interview objects linked to the selected
 * rows, then the epa_actevalobj rows themselves. It then reads the performance files again, builds
 * new assessment-object entries with one assessment group, and saves them first to the scheme and
 * then to the activity. Only the first selected row's activity is read, and its scheme is used for
 * every row.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 重新添加退出的考核活动的被考核对象
 * 重新将该被考核对象添加到考核方案的被考核对象里
 */
public class EvalObjExitedReAddOp extends HRDataBaseOp {

	/**
	 * Field key of the performance-file organisation, appended to the selector list used when
	 * performance files are read in saveEvaluationObject.
	 */
	private static final String PMDORG = "pmdorg";
	private static final String EMPPOSREL = "empposrel";

	/**
	 * Bound to epa_actevalobj and used to delete the selected activity evaluation object rows by
	 * primary key before they are recreated.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobj");

	/**
	 * Loads person, performance file and activity ids onto the operated rows so
	 * beginOperationTransaction can read them without querying again.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// 人员
		e.getFieldKeys().add("person");
		// 绩效档案
		e.getFieldKeys().add("perffile.id");
		// 考核活动
		e.getFieldKeys().add("activity.id");

	}

	/**
	 * Order matters: the scheme objects, interview objects and evaluation rows are removed before
	 * saveEvaluationObject recreates them, all within the same operation transaction.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);

		DynamicObject[] dataEntities = args.getDataEntities();
		// An empty selection does nothing; this also guards the dataEntities[0] read below.
		if (dataEntities.length == 0) {
			return;
		}

		AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
		// 根据考核活动查找考核方案
		Long assessActivityPkId = dataEntities[0].getLong("activity.id");
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		// The activity is loaded once, from the first row, and its scheme.id drives both the
		// delete here and the re-save in saveAssessObjectAndEvaluationObject.
		DynamicObject activityDynObj = assessActivityApplicationService.queryOne(assessActivityPkId);
		// 将绩效档案id转集合
		List<Long> perfileIds = Arrays.stream(dataEntities).map(data -> data.getLong("perffile.id"))
				.collect(Collectors.toList());
		// These are epa_actevalobj primary keys, used both to find interview objects through
		// evalobj and to delete the rows at the end.
		List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id"))
				.collect(Collectors.toList());
		// 删除被考核对象
		long schemeId = activityDynObj.getLong("scheme.id");

		// Existing scheme assessment objects for these performance files are removed first, so the
		// later saveAssessObject starts with no rows for them.
		assessObjectApplicationService.deleteAssessObjectByPerfFileIdList(schemeId, perfileIds);
		String selectFields = "interact, perffile, interflow, interflowins, person, perforg, adminorg, perfworkflow, interstatus, interact.adminorg, interact.perfworkflow, empposrel, modifier, modifytime";
		// Interview objects are matched on evalobj in the selected row ids; the listed fields are
		// loaded so deleteInterObj receives full objects.
		DynamicObject[] interviewObjs = new InterviewObjEntityService().query(selectFields, new QFilter[]{new QFilter("evalobj", "in", ids)});
		if (interviewObjs.length>0){
			List<DynamicObject> interviewObjList = Arrays.stream(interviewObjs).collect(Collectors.toList());
			new InterviewObjApplication().deleteInterObj(interviewObjList.toArray(new DynamicObject[0]));
		}

		// The evaluation rows are deleted only after their interview objects have been removed.
		HELPER.delete(ids.toArray(new Long[0]));

		// 保存被考核对象
		saveEvaluationObject(perfileIds, activityDynObj);
	}

	/**
	 *
	 * @param perfileIds 绩效档案id
	 * @param activityDynObj 考核活动动态对象
	 * 保存被考核对象
	 */
	private  void saveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj) {
		// Reloads the performance files with person, position relation, employee, dates and
		// organisation, and copies them into a collection as the next step expects.
		PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
		String selectors = "person,empposrel,employee,affiliateadminorg,"
				+"startdate,enddate,"+ PMDORG+",bsed,bsled";
		DynamicObject[] assessObjectJoinInCol = perffileApplicationService.getPerffileListByIds(selectors,perfileIds);
		DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
		Arrays.stream(assessObjectJoinInCol).forEach(data -> assessObjectJoinInList.add(data));
		saveAssessObjectAndEvaluationObject(activityDynObj, assessObjectJoinInList);
	}

	/**
	 * 保存被考核对象
	 * @param curActivityDynObj 考核活动动态对象
	 * @param assessObjectJoinInList 绩效档案动态对象集合
	 */
	private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj, DynamicObjectCollection assessObjectJoinInList) {
		// Both the scheme id and the execute scheme's assessment scope id come from the activity
		// and select the candidate assessment groups.
		long schemeId = curActivityDynObj.getLong("scheme.id");
		long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
		DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId,
				executeSchemeAssessScopeId, curActivityDynObj);
		AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
		// The scheme-level save returns the stored assessment objects, which are then handed to
		// the activity-level save so both levels hold the same objects.
		DynamicObject[] assessObjectArr = assessObjectApplicationService.saveAssessObject(schemeId,
				assessObjectEntryEntity,curActivityDynObj);
		// 保存被考核对象
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		actEvalObjManageApplicationService.saveAssessObject(curActivityDynObj, assessObjectArr);
	}


	/**
	 * @param assessObjectJoinInList
	 *            待加入考核方案的动态对象集合
	 * @param schemeId
	 *            考核方案id
	 */
	private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
															   long schemeId, long executeSchemeAssessScopeId, DynamicObject curActivityDynObj) {

		// The empty join-in object only supplies a correctly typed assessobjectentryentity
		// collection to add new entries to.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
		DynamicObject emptyJoinInDynObj = new DynamicObject(dataEntityType);

		// 考核组集合
		DynamicObjectCollection assgroupentry = curActivityDynObj.getDynamicObjectCollection("assgroupentry");
		// Ids of the assessment groups attached to the activity; only these groups can be chosen.
		List<Long> activityAssgroups = assgroupentry.stream().map(data -> data.getLong("assgroup.id"))
				.collect(Collectors.toList());

		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject[] assessGroupArr = assessActivityApplicationService.queryAssessGroupArr(schemeId,executeSchemeAssessScopeId);

		DynamicObject assessGroup = null;
		// Picks the default group only if it is attached to the activity. Example: groups A
		// (default, not in activity) and B (in activity): A is skipped here and B is chosen by the
		// fallback below.
		for (DynamicObject tempAssessGroup : assessGroupArr) {
			if (tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
				assessGroup = tempAssessGroup;
				break;
			}
		}
		// Fallback: takes the first scheme group that is also attached to the activity.
		if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
			DynamicObject[] activityAssessGroupArr = Arrays.stream(assessGroupArr)
					.filter(data -> activityAssgroups.contains(data.getLong("id"))).collect(Collectors.toList())
					.toArray(new DynamicObject[0]);
			assessGroup = activityAssessGroupArr.length > 0 ? activityAssessGroupArr[0] : null;
		}

		DynamicObjectCollection assessObjectEntryEntity = emptyJoinInDynObj.getDynamicObjectCollection("assessobjectentryentity");

		// Every new entry gets the same group; group and assessscope become 0L when no group was
		// found.
		for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
			DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
			assessObjectDynObj.set("perffile", perfFileDynObj);
			assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
			// The scope comes from the chosen group's objectscope.id, not from
			// executeSchemeAssessScopeId.
			assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
			assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
			assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
			assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
		}
		return assessObjectEntryEntity;
	}

}
