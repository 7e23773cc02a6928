/*
 * The outcome of a batch call on run-time tasks: code 1 when every task was handled, 0 otherwise,
 * and the messages of the tasks that were not (task id -> user id -> message).
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;

/**
 * @description: 通用结果
 */
public class CommonResultBo {
    private final int code;
    private final Map<Long, Map<Long, String>> erroMsgMap;

    public CommonResultBo(int code, Map<Long, Map<Long, String>> erroMsgMap) {
        this.code = code;
        this.erroMsgMap = erroMsgMap;
    }

    @Override
    public String toString() {
        return "CommonResultBo{code=" + code + ", erroMsgMap=" + erroMsgMap + "}";
    }
}
