/*
 * Stand-in for the host platform's BeforeInitValidatorEventArgs: the validators that the plugin
 * sets for the import, by kind.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.EntryEventArgs;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs extends EntryEventArgs {
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new LinkedHashMap<>();

    public BeforeInitValidatorEventArgs(IFormView formView) {
        super(formView);
    }

    public void setValidator(EntryValidatorEnum kind, AbstractEntryValidateHandler validator) {
        validators.put(kind, validator);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
