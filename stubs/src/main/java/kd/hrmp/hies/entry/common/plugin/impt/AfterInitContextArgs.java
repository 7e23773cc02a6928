/*
 * Stand-in for the host platform's import AfterInitContextArgs: the import's unique fields (a sheet
 * row is one entry row per value) and the template columns left out of template validation.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class AfterInitContextArgs extends EntryEventArgs {
    private List<String> uniqueFields = new ArrayList<>();
    private List<String> ignoreValidateField = new ArrayList<>();

    public AfterInitContextArgs(IFormView formView) {
        super(formView);
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
