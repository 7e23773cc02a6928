/*
 * Stand-in for the host platform's HREntryExportPlugin: the hooks of an entry export, called in
 * this order: afterInitContext, beforeCreateHeaderColumn, beforeWriteData.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
