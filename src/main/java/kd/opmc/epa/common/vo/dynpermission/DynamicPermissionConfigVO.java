/*
 * An activity's dynamic permission configuration (epa_dynpermission): its id, the execute scheme,
 * performance workflow and assessment form it belongs to, and per node id the node's content areas.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 动态权限配置
 */
public class DynamicPermissionConfigVO {
    /**
     * A primitive long, so it reads 0 until setPermissionId is called, while the three
     * DynamicObject fields and the map read null until set.
     */
    private long permissionId;
    private DynamicObject excuteScheme;
    private DynamicObject perfWorkflow;
    private DynamicObject assessForm;
    /**
     * Keyed by node id, each list holding that node's content areas; a node missing from the map
     * gives null from get rather than an empty list.
     */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap;

    public long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(long permissionId) {
        this.permissionId = permissionId;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show in this object.
     */
    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    /**
     * Keeps the reference passed in, so the caller's later changes to that map show here too.
     */
    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }
}
