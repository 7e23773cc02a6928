/*
 * Application service of assessment rules (assessment forms and their area configurations):
 * loads normal-indicator and plus-minus area configs, reads the stored scoring system of a form,
 * and writes area configs back.
 */
package kd.opmc.epa.business.application.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核规则应用服务
 */
public class AssessRuleApplicationService {
    private static final HRBaseServiceHelper NORMAL_CONF_HELPER = new HRBaseServiceHelper("epa_normalconf");
    private static final HRBaseServiceHelper PLUS_MINUS_CONF_HELPER = new HRBaseServiceHelper("epa_plusminusconf");

    /** 普通指标区域配置 */
    public DynamicObject[] queryNormalConfigByIds(Set<Long> normalConfIds) {
        return NORMAL_CONF_HELPER.query("id,areascore,weight,scoresystem,evalmode,evaloption,areacustname",
                new QFilter[]{new QFilter("id", QCP.in, normalConfIds)});
    }

    /** 加减分区域配置 */
    public DynamicObject queryPlusMinusConfigByPk(Long plusMinusConfId) {
        return PLUS_MINUS_CONF_HELPER.queryOne(plusMinusConfId);
    }

    /** 已保存的评估表（含评分分制）。 */
    public DynamicObject queryScoreSystem(long assessFormId) {
        return new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
    }

    public void updateNormalConfigArr(DynamicObject[] normalConfs) {
        NORMAL_CONF_HELPER.save(normalConfs);
    }

    public void updatePlusMinusConfig(DynamicObject plusMinusConf) {
        PLUS_MINUS_CONF_HELPER.save(new DynamicObject[]{plusMinusConf});
    }
}
