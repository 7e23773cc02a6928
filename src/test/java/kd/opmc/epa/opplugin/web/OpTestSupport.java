/*
 * Shared by the operation tests: the options of a run, given as "name=value" strings.
 */
package kd.opmc.epa.opplugin.web;

import kd.bos.dataentity.OperateOption;

public final class OpTestSupport {

    private OpTestSupport() {
    }

    /** The options of a run, each given as "name=value"; the value is all after the first '='. */
    public static OperateOption options(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (String nameValue : nameValues) {
            int equals = nameValue.indexOf('=');
            option.setVariableValue(nameValue.substring(0, equals), nameValue.substring(equals + 1));
        }
        return option;
    }
}
