/*
 * Custom terminology: a customer may rename the application's standard terms (pbs_custerminology
 * rows: systerm, the standard term, and custerm, the customer's). Texts shown to the user pass
 * through here so that they use the customer's terms.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 自定义术语
 */
public class CustomTerminologyDomainService {

    /** The text with each standard term replaced by the customer's term. */
    public String getCusTerminology(String text) {
        String result = text;
        for (DynamicObject term : new HRBaseServiceHelper("pbs_custerminology").query("systerm,custerm", null)) {
            result = result.replace(term.getString("systerm"), term.getString("custerm"));
        }
        return result;
    }
}
