/*
 * Stand-in for the host platform's HREntryImportPlugin: the hooks of an entry import, called in
 * this order: afterInitContext, beforeTemplateValidate, beforeInitValidator, then (when the sheet
 * rows pass validation) beforeBackFillData.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

public interface HREntryImportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeBackFillData(BeforeBackFillDataEventArgs args) {
    }
}
