/*
 * Keys of the preset permission maps: a node, an area instance, an area and a field joined by "_".
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

/**
 * @description: 权限映射键工具
 */
public class MapKeyUtils {
    public static String getAreaCombineKey(Long nodeId, long areaInsId, long areaId, long fieldId) {
        return nodeId + "_" + areaInsId + "_" + areaId + "_" + fieldId;
    }
}
