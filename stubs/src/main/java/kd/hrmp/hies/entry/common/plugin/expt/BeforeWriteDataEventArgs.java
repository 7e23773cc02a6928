/*
 * Stand-in for the host platform's BeforeWriteDataEventArgs: the rows about to be written, each
 * {"cells": column key -> {"val": value}, "obj": the entry row it comes from}.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class BeforeWriteDataEventArgs extends EntryEventArgs {
    private final List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(IFormView formView, List<Map<String, Object>> rows) {
        super(formView);
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
