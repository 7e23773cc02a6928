/*
 * Before saving, gives every new assessment group a number prefixed with the number of the object
 * scope it references. The scope is read for every record, new or not.
 */
package kd.opmc.epa.opplugin.web.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

public class AssessGroupSaveOp extends HRDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
        for (DynamicObject dataEntity : dataEntities) {
            // The record's "objectscope" reference must be filled in; its id drives the scope
            // lookup below.
            long scopeId = dataEntity.getDynamicObject("objectscope").getLong("id");
            DynamicObject objectScope = objectScopeApplicationService.queryOne(scopeId);
            String number = dataEntity.getString("number");
            // Only unsaved records (id 0) get the prefix, so saving an existing group again does
            // not add it twice. For example, scope "S01" and number "G1" become "S01G1".
            if (0L == dataEntity.getLong("id")) {
                dataEntity.set("number", objectScope.getString("number") + number);
            }
        }
    }
}
