/*
 * Stand-in for the host platform's BeforeTemplateValidateEventArgs: the template columns left out
 * of template validation.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class BeforeTemplateValidateEventArgs extends EntryEventArgs {
    private List<String> ignoreValidateField;

    public BeforeTemplateValidateEventArgs(IFormView formView) {
        super(formView);
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
