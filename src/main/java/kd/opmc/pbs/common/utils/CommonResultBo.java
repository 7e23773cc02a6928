/*
 * The outcome of a batch call on run-time tasks: code 1 when every task was handled, 0 otherwise,
 * and the messages of the tasks that were not (task id -> user id -> message).
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;
import java.util.stream.Collectors;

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

    /** 1 when every change was made, 0 otherwise. */
    public int getCode() {
        return code;
    }

    /** Task id -> (user id, or 0 for the task itself) -> why the change was not made. */
    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }

    /** All the messages, one after another. */
    public String getSumResult() {
        return erroMsgMap.values().stream().flatMap(messages -> messages.values().stream()).collect(Collectors.joining(" "));
    }
}
