/*
 * Writes the application's log lines, tagged with the method that writes them.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 日志工具
 */
public class OpmcLogUtils {
    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    public static void info(String method, String message) {
        LOG.info("【OPMC】" + method + " - " + message);
    }
}
