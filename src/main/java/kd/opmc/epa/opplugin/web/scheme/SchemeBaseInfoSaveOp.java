/*
 * Fills in derived fields on assessment schemes before saving and creates a default object scope
 * afterwards. Before the transaction, "org" and "useorg" are set from "createorg", and "endyear"
 * is moved to the last day of its year. After the transaction, each scheme that has no object
 * scope yet gets default scope data.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

/**
 * @Description: 考核方案表单操作实现
 **/
public class SchemeBaseInfoSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Both organisation fields are overwritten from the creating organisation on every
            // save.
            dataEntity.set("org",dataEntity.get("createorg"));
            dataEntity.set("useorg",dataEntity.get("createorg"));
            Date endYear = dataEntity.getDate("endyear");
            // With no end year the record skips the date adjustment, and the loop continues with
            // the next record.
            if(HRObjectUtils.isEmpty(endYear)){
                continue;
            }
            // 将Date转换成LocalDate
            LocalDate localDate = endYear.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            // 设置月为12，日为31
            LocalDate endLocalDate = localDate.withMonth(12).withDayOfMonth(31);
            // 将设置后的LocalDate转换成Date
            Date endDate = Date.from(endLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            // Both conversions use the system default zone, so the calendar date is kept. For
            // example, 2024-03-15 becomes 2024-12-31 at 00:00 local time.
            dataEntity.set("endyear",endDate);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Every saved scheme is checked, so in a multi-record save each one gets its default scope.
        for (DynamicObject dataEntity : args.getDataEntities()) {
            Long schemeId = dataEntity.getLong("id");
            ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
            int count = objectScopeApplicationService.queryCountBySchemeId(schemeId);
            // Default data is generated only when the count is zero, so saving again does not
            // create duplicates.
            if (count == 0) {
                objectScopeApplicationService.generateDefaultData(schemeId);
            }
        }
    }
}
