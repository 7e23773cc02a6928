/*
 * Stand-in for the host HR platform's HRCollUtil.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

import kd.bos.util.CollectionUtils;

public class HRCollUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtils.isEmpty(collection);
    }
}
