/*
 * Application service of assessment schemes: saves schemes and deletes the scheme info that hangs
 * on them (object scopes, assessment groups, assigned managers and assessment objects).
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核方案应用服务
 **/
public class AssessSchemeApplicationService {
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("epa_scheme");
    /** 方案信息：对象范围、考核分组、分配管理员、考核对象，都通过 scheme 字段引用考核方案 */
    private static final String[] SCHEME_INFO_ENTITIES = {"epa_objectscope", "epa_assessgroup", "epa_assignmanager", "epa_assessobject"};

    public void save(DynamicObject[] schemes) {
        SCHEME_HELPER.save(schemes);
    }

    public void deleteSchemeInfoById(List<Long> schemeIds) {
        QFilter[] filters = new QFilter[]{new QFilter("scheme", QCP.in, schemeIds)};
        for (String entityName : SCHEME_INFO_ENTITIES) {
            new HRBaseServiceHelper(entityName).deleteByFilter(filters);
        }
    }

    /**
     * 考核方案的周期信息：周期类型和截止年度
     */
    public DynamicObject queryCycleInfoById(long schemeId) {
        return SCHEME_HELPER.queryOne(schemeId);
    }
}
