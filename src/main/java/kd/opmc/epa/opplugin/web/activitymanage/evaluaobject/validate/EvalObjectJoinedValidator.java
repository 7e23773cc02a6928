/*
 * Lets only not-started evaluation objects be deleted. It reloads the selected rows by primary key
 * through ActEvalObjManageApplicationService, matches each loaded row back to its entity, and
 * raises a fatal error when the stored status is anything other than JOINED.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

public class EvalObjectJoinedValidator extends AbstractValidator {

	@Override
	public void validate() {
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Object[] pks = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getPkValue()).toArray();
		// Status is read from these freshly loaded rows rather than from the entity in hand, so
		// the check uses the stored value.
		DynamicObject[] datas = actEvalObjManageApplicationService.queryByPkValues(pks);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject object = Arrays.stream(datas)
					.filter(obj -> obj.getPkValue().equals(dataEntity.getDataEntity().getPkValue())).findFirst()
					.orElse(null);
			// An entity with no loaded row passes silently; matching scans the whole array for
			// each entity, so cost grows with the square of the batch size.
			if (object != null) {
				if (!AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))) {
					// 验证，只有当前考核进度为‘未开始’，才可以删除。
					checkStatusValidateMessage(dataEntity);
				}
			}
		}
	}
	/**
	 * 验证，如果当前考核进度为‘未开始’，可以删除。
	 * */
	private void checkStatusValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：考核进度为“未开始”的评估对象才能删除。", "EvalObjectJoinedValidator_0", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDataEntity().getDynamicObject("person").getString("name"),dataEntity.getDataEntity().getDynamicObject("person").getString("number")}
		));
	}
}
