/*
 * Stand-in for the host platform's BeforeBackFillDataEventArgs: the sheet rows that passed
 * validation, before they are filled back into the form.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;

public class BeforeBackFillDataEventArgs extends EntryEventArgs {
    private final List<ImportBillData> rowData;

    public BeforeBackFillDataEventArgs(IFormView formView, List<ImportBillData> rowData) {
        super(formView);
        this.rowData = rowData;
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }
}
