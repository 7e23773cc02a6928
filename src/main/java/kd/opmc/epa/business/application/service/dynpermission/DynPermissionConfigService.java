/*
 * Service of activities' dynamic permissions (epa_dynpermission): the execute scheme, performance
 * workflow and assessment form of the permission, and the content areas of each node, kept as the
 * JSON text of node id -> areas in contentareas.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * @description: 动态权限配置服务
 */
public class DynPermissionConfigService {
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("epa_dynpermission");

    /** The permission with its scheme, workflow and form, and the content areas of one node (all nodes for null). */
    public DynamicPermissionConfigVO getDynamicPermissions(long permissionId, Long activityNodeId) {
        DynamicObject permission = PERMISSION_HELPER.queryOne(permissionId);
        DynamicPermissionConfigVO configVO = new DynamicPermissionConfigVO();
        configVO.setPermissionId(permissionId);
        configVO.setExcuteScheme(permission.getDynamicObject("executescheme"));
        configVO.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        configVO.setAssessForm(permission.getDynamicObject("assessform"));
        String areas = permission.getString("contentareas");
        Map<Long, List<ContentAreaEntry>> areaMap = areas == null ? new HashMap<>(8)
                : JSON.parseObject(areas, new TypeReference<Map<Long, List<ContentAreaEntry>>>() { });
        if (activityNodeId != null) {
            areaMap.keySet().retainAll(Collections.singleton(activityNodeId));
        }
        configVO.setContentAreaEntriesMap(areaMap);
        return configVO;
    }

    /** Writes the configuration onto its permission row. */
    public void updateDynamicPermission(DynamicPermissionConfigVO configVO) {
        DynamicObject permission = PERMISSION_HELPER.queryOne(configVO.getPermissionId());
        permission.set("executescheme", configVO.getExcuteScheme());
        permission.set("perfworkflow", configVO.getPerfWorkflow());
        permission.set("assessform", configVO.getAssessForm());
        permission.set("contentareas", JSON.toJSONString(configVO.getContentAreaEntriesMap(), SerializerFeature.WriteNonStringKeyAsString));
        PERMISSION_HELPER.save(new DynamicObject[]{permission});
    }
}
