/*
 * Stand-in for the host platform's export AfterInitContextArgs: the export's file name and custom
 * parameters.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class AfterInitContextArgs extends EntryEventArgs {
    private String fileName;
    private Map<String, Object> customParams;

    public AfterInitContextArgs(IFormView formView) {
        super(formView);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
