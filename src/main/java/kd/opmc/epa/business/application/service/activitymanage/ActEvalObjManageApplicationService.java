/*
 * Application service of the evaluation objects (epa_actevalobj) that an activity manages.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * @description: 评估对象管理应用服务
 */
public class ActEvalObjManageApplicationService {

    /**
     * 恢复默认汇总规则：真实计算规则取活动的汇总规则，清除手工/分组规则标识（修订来源 "2"，同取消分组），
     * 然后重新汇总计算。
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        DynamicObject[] evalObjs = evalObjHelper.query("id,activity.mprule,mprule,mprealrule,ismprmodify,mprsource",
                new QFilter[]{new QFilter("id", QCP.in, evalObjIds)});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("mprule", 0L);
            evalObj.set("mprealrule", evalObj.getLong("activity.mprule"));
            evalObj.set("ismprmodify", false);
            evalObj.set("mprsource", "2");
        }
        evalObjHelper.save(evalObjs);
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }
}
