/*
 * Stand-in for the host platform's CodeRuleServiceHelper: a code rule per entity that numbers in
 * sequence (000001, 000002, ...), its last number kept in the store (bos_coderule: entity, lastno).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject[] rules = DataStore.query("bos_coderule", new QFilter[]{new QFilter("entity", "=", entityNumber)});
        DynamicObject rule = rules.length > 0 ? rules[0] : new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule"));
        rule.set("entity", entityNumber);
        rule.set("lastno", rule.getLong("lastno") + 1);
        DataStore.save(rule);
        return String.format("%06d", rule.getLong("lastno"));
    }
}
