/*
 * Stand-in for the host platform's entry import/export event arguments: the form view (and its data
 * model) that the import or export runs on.
 */
package kd.hrmp.hies.entry.common.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntryEventArgs {
    private final IFormView formView;

    public EntryEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }
}
