/*
 * Entity service of performance level rules (pbs_perflevel): a rule with its level rows
 * (entryentity: levelname, seq).
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 绩效等级实体服务
 */
public class PerfLevelEntityService {

    /**
     * 按id取绩效等级（含等级分录），不存在时为null
     */
    public DynamicObject loadSingle(long perfLevelId) {
        return new HRBaseServiceHelper("pbs_perflevel").queryOne(perfLevelId);
    }
}
