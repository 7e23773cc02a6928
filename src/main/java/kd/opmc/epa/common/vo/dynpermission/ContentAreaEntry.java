/*
 * One content area of a node in an activity's dynamic permission: the area (areapageId) and its
 * instance on the assessment form, its name, its place (seq), whether it can be seen and edited at
 * the node with their default settings, and the fields of its history area.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;

/**
 * @description: 内容区域
 */
public class ContentAreaEntry {
    private String areapageInsname;
    private long areapageInsId;
    private long areapageId;
    private int seq;
    private Boolean areaModify;
    private Boolean areaDisplay;
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    private List<String> fieldEntries;

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(long areapageId) {
        this.areapageId = areapageId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public List<String> getFieldEntries() {
        return fieldEntries;
    }

    public void setFieldEntries(List<String> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
