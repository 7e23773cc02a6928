/*
 * Application service of the object scopes of an assessment scheme. A scheme that has no scope yet
 * gets a default one, numbered after the scheme.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 对象范围应用服务
 **/
public class ObjectScopeApplicationService {
    private static final HRBaseServiceHelper OBJECT_SCOPE_HELPER = new HRBaseServiceHelper("epa_objectscope");
    private static final String DEFAULT_NUMBER_SUFFIX = "001";

    public DynamicObject queryOne(Long scopeId) {
        return OBJECT_SCOPE_HELPER.queryOne(scopeId);
    }

    public int queryCountBySchemeId(Long schemeId) {
        return OBJECT_SCOPE_HELPER.query("id", new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)}).length;
    }

    /**
     * 生成默认对象范围：编码为方案编码加 001，并标记为默认范围。
     */
    public void generateDefaultData(Long schemeId) {
        DynamicObject scheme = new HRBaseServiceHelper("epa_scheme").queryOne(schemeId);
        DynamicObject scope = OBJECT_SCOPE_HELPER.generateEmptyDynamicObject();
        scope.set("scheme", scheme);
        scope.set("number", scheme.getString("number") + DEFAULT_NUMBER_SUFFIX);
        scope.set("name", ResManager.loadKDString("默认对象范围", "ObjectScopeApplicationService_0", "opmc-epa-business"));
        scope.set("isdefault", true);
        OBJECT_SCOPE_HELPER.save(new DynamicObject[]{scope});
    }
}
