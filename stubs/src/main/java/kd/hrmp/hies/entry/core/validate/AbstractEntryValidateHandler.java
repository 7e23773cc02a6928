/*
 * Stand-in for the host platform's AbstractEntryValidateHandler: a validator of an entry import's
 * sheet rows, which writes row errors to the import log; its role places it before or after the
 * import's base validation.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractEntryValidateHandler {
    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
