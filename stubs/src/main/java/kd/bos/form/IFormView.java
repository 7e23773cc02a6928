/*
 * Stand-in for the host platform's IFormView: an open form, with its data model, page cache and
 * the parameters it was opened with.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();
}
