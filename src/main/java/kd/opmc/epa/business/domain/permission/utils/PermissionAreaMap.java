/*
 * Preset permission of a content area at a node, by the key of MapKeyUtils (node first): every
 * area can be seen; at the result nodes (confirm result, assessment completed) no area can be
 * edited, at the other nodes an area can. The default settings are the same as "1" (on) or "0".
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.Arrays;
import java.util.List;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * @description: 内容区域预置权限
 */
public class PermissionAreaMap {
    private static final List<Long> RESULT_NODES = Arrays.asList(PassNodeConstants.CONFIRM_PERFRESULT,
            PassNodeConstants.EVALUATION_COMPLETED);

    public static Boolean getAreaDisplay(String key) {
        return Boolean.TRUE;
    }

    public static Boolean getAreaUpdate(String key) {
        return !RESULT_NODES.contains(Long.valueOf(key.substring(0, key.indexOf('_'))));
    }

    public static String getAreaDisplayMapValue(String key) {
        return getAreaDisplay(key) ? "1" : "0";
    }

    public static String getAreaUpdateMapValue(String key) {
        return getAreaUpdate(key) ? "1" : "0";
    }
}
