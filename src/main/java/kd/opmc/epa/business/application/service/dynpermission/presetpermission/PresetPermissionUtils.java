/*
 * Preset content areas of a node from an assessment form: one area per area configuration row of
 * the form (areaconfentry: areareg), except the summary information area, with the node's preset
 * permissions. Seq 2 stays free for the summary area: the areas get 1, 3, 4, ...
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * @description: 预置权限工具
 */
public class PresetPermissionUtils {
    /** 汇总信息区 */
    public static final long SUMMARY_AREA_ID = 1960097310314606592L;

    /**
     * Each area gets its preset permissions from PermissionAreaMap, looked up by a key made from
     * the node and the area. Each entry's field list starts empty.
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO configVO, long assessFormId, Long activityNodeId) {
        // The config's form is reused only when its id equals assessFormId. Otherwise the form is
        // read from epa_assessform, so the rows always come from the requested form.
        DynamicObject form = configVO.getAssessForm() != null && configVO.getAssessForm().getLong("id") == assessFormId
                ? configVO.getAssessForm() : new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
        List<ContentAreaEntry> areaEntries = new ArrayList<>(10);
        for (DynamicObject areaConf : form.getDynamicObjectCollection("areaconfentry")) {
            long areaId = areaConf.getLong("areareg.id");
            if (areaId == SUMMARY_AREA_ID) {
                continue;
            }
            // Instance and field are both 0, so the lookup is at area level. Node 5 and area 7
            // give "5_0_7_0". A null node id turns into "null_0_7_0" through string concatenation.
            String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaId, 0L);
            ContentAreaEntry areaEntry = new ContentAreaEntry();
            areaEntry.setAreapageInsname(areaConf.getString("areareg.name"));
            // The instance id is the configuration row's own id, not the area id. Two rows of one
            // area get separate instance ids but share one permission key.
            areaEntry.setAreapageInsId(areaConf.getLong("id"));
            areaEntry.setAreapageId(areaId);
            // Worked seq: the first area gets 1 (empty list). The second gets 1 + 2 = 3, because
            // the size is then 1. The third gets 4, and so on, so 2 is never assigned here.
            areaEntry.setSeq(areaEntries.isEmpty() ? 1 : areaEntries.size() + 2);
            areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            // Field entries start as an empty list.
            areaEntry.setFieldEntries(new ArrayList<>(10));
            areaEntries.add(areaEntry);
        }
        return areaEntries;
    }
}
