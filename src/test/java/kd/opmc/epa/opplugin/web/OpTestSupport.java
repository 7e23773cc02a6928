/*
 * Shared by the operation tests: the options of a run, given as "name=value" strings, and the
 * handler list that the schedule and interview pages hand their operations Base64-serialized.
 */
package kd.opmc.epa.opplugin.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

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

    /** The return_str option: the selected ids and the handlers, Base64 of a serialized map. */
    public static String handlers(List<Long> selectIds, Long... handlerIds) throws IOException {
        HashMap<String, List<Long>> info = new HashMap<>();
        info.put("selectIds", new ArrayList<>(selectIds));
        info.put("handlers", new ArrayList<>(Arrays.asList(handlerIds)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        }
        return "return_str=" + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
