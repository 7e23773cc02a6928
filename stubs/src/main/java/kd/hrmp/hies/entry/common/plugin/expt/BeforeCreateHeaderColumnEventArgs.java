/*
 * Stand-in for the host platform's BeforeCreateHeaderColumnEventArgs: the header columns of the
 * export (key, caption, writer format, position), which the plugin may replace.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class BeforeCreateHeaderColumnEventArgs extends EntryEventArgs {
    private List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(IFormView formView, List<KeyValue> fieldCaptions) {
        super(formView);
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }
}
