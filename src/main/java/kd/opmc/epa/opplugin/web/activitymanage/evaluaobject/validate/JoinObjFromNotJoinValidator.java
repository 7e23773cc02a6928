/*
 * Checks that evaluation objects picked from the not-joined list can be added to the activity
 * whose id is given at construction. validate first loads, once per batch, the activity and its
 * groups, and the groups in its execute scheme's scope. It also loads the files already joined to
 * it and any files already assessed in another activity for the same period. For monthly periods
 * it also fills two tag sets from the scheme's cycle info. Each entity is then tested in order and
 * gets at most one fatal error: group missing from the activity, then out of period, out of scope
 * or already joined, then joined elsewhere.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

public class JoinObjFromNotJoinValidator extends AbstractValidator {
	/**
	 * 活动ID
	 */
	private final long activityId;

	public JoinObjFromNotJoinValidator(Long actId) {
		activityId = actId;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Object[] objIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray();

		AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();

		AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
		// Only the perfile ids of these loaded objects feed the query for objects already taking
		// part in other activities.
		DynamicObject[] assessObj = assessObjectApplicationService.loadDynamicObjectArrayByIds(objIds);
		List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> obj.getDynamicObject("perfile").getLong("id"))
				.collect(Collectors.toList());

		DynamicObject curActivity = this.getCurActivity();
		// 当前活动考核组
		DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
		Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup").getLong("id"))
				.collect(Collectors.toSet());
		// 当前活动考核范围
		Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);
		// 当前活动已加入考核对象
		Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);

		ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
		// 查询去重考核对象
		Map<Long, DynamicObject> existedEvaMap = activityEvaluationObjectApplicationService
				.queryExistEvalObjectByPerfIds(curActivity.getString("period"), perffileIds);
		// A period whose fifth character is 'M' is handled as monthly; any other period is
		// compared to the object's cycles as plain strings. A period shorter than five characters
		// would throw StringIndexOutOfBoundsException.
		String period = curActivity.getString("period");
		long schemeId = curActivity.getDynamicObject("scheme").getLong("id");
		// Filled by EvalObjectUtils.getSchemeMonthPeriodStr only in the monthly case; for other
		// periods both stay empty and are not read.
		Set<String> leftTag = new HashSet<>(16);
		Set<String> rightTag = new HashSet<>(16);
		// 月度周期需要遍历查询方案
		if (period.charAt(4) == 'M') {
			DynamicObject scheme = assessSchemeApplicationService.queryCycleInfoById(schemeId);
			EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
		}

		Date periodStartDate = curActivity.getDate("periodstartdate");
		Date periodEndDate = curActivity.getDate("periodenddate");

		for (ExtendedDataEntity dataEntity : dataEntities) {
			long groupId = dataEntity.getDataEntity().getDynamicObject("assgroup").getLong("id");
			long perffileId = dataEntity.getDataEntity().getLong("perfile.id");
			// 考核组不存在
			if (!actGroupIdSet.contains(groupId)) {
				this.recordGroupValidateMessage(dataEntity);
				continue;
			}
			// 不在考核周期内
			String startCycle = dataEntity.getDataEntity().getString("startcycle");
			String endCycle = dataEntity.getDataEntity().getString("endcycle");
			boolean notContainsMonthPeriod = false;
			boolean notContainsOtherPeriod = false;
			// Without an end cycle, a monthly object must have its start cycle among the left
			// tags; a non-monthly object fails only when its start cycle sorts after the period.
			if (StringUtils.isEmpty(endCycle)) {
				// 未设置截止周期
				notContainsMonthPeriod = period.charAt(4) == 'M' && !leftTag.contains(startCycle);
				notContainsOtherPeriod = period.charAt(4) != 'M' && period.compareTo(startCycle) < 0;
			} else {
				// 考核周期区间 与当前活动所在考核周期存在交集
				if (rightTag.isEmpty()) {
					notContainsMonthPeriod = period.charAt(4) == 'M' && !leftTag.contains(startCycle);
				} else {
					notContainsMonthPeriod = period.charAt(4) == 'M'
							&& (!leftTag.contains(startCycle) || !rightTag.contains(endCycle));
				}
				// The period must lie within the object's start and end cycles by string order,
				// which matches time order only if cycle strings sort chronologically.
				notContainsOtherPeriod = period.charAt(4) != 'M'
						&& (period.compareTo(startCycle) < 0 || period.compareTo(endCycle) > 0);
			}
			boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
			// 已加入
			boolean joinedObj = joinedObjIds.contains(perffileId);

			// 不在考核周期内 或 考核组不在考核范围 或 已加入
			if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup || joinedObj) {
				recordNotExistValidateMessage(dataEntity);
				continue;
			}
			// 考核对象已加入其他活动
			if (existedEvaMap.containsKey(perffileId)) {
				recordPartInValidateMessage(dataEntity, existedEvaMap.get(perffileId));
			}
		}
	}

	/**
	 * 考核组不存在 错误信息
	 */
	private void recordGroupValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity,
				ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。", "JoinObjFromNotJoinValidator_0",
						"opmc-epa-opplugin",
						new Object[] { dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
								dataEntity.getDataEntity().getDynamicObject("person").getString("number"),
								dataEntity.getDataEntity().getDynamicObject("assgroup").getString("name") }));
	}

	/**
	 * 存在过滤掉的数据信息
	 */
	private void recordNotExistValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity,
				ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。", "JoinObjFromNotJoinValidator_1",
						"opmc-epa-opplugin",
						new Object[] { dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
								dataEntity.getDataEntity().getDynamicObject("person").getString("number") }));
	}

	/**
	 * 存在去重数据信息
	 */
	private void recordPartInValidateMessage(ExtendedDataEntity dataEntity, DynamicObject joinedActivity) {
		addFatalErrorMessage(dataEntity,
				ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。", "JoinObjFromNotJoinValidator_2",
						"opmc-epa-opplugin",
						new Object[] { dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
								dataEntity.getDataEntity().getDynamicObject("person").getString("number"),
								joinedActivity.getString("name") }));
	}

	/**
	 * 获取活动考核范围内的考核组ids
	 */
	private Set<Long> getScopeGroupsByAct(DynamicObject activity) {
		DynamicObject executeScheme = activity.getDynamicObject("executescheme");
		Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");

		AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
		// The ids of the groups returned for the scope form the set that each entity's group must
		// belong to.
		DynamicObject[] assessGroups = assessGroupApplicationService.queryListByScopeId(true, assessScopeId);
		return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * 获取指定活动已加入考核对象ids
	 */
	private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
		ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
		DynamicObject[] evaluationObject = activityEvaluationObjectApplicationService
				.queryEvaluationObjectByActId((Long) activity.getPkValue());
		// Collected by file id, so validate compares each entity's perfile id against this set.
		return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
	}

	/**
	 * 获取当前活动
	 */
	private DynamicObject getCurActivity() {
		// Called once per validate run, with a new service instance each time.
		return new AssessActivityApplicationService().queryOne(this.activityId);
	}

}
