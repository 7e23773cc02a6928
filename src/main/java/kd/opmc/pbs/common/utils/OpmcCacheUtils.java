/*
 * Names the application's cache regions: a region of the assessment application (epa) is its
 * name behind the application's prefix.
 */
package kd.opmc.pbs.common.utils;

/**
 * @description: 缓存工具
 */
public class OpmcCacheUtils {
    private static final String EPA_PREFIX = "opmc_epa_";

    public static String getEPACacheKey(String region) {
        return EPA_PREFIX + region;
    }
}
