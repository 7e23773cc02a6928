/*
 * Stand-in for the host platform's AbstractValidator: the host hands it the rows and option, calls
 * validate(), and drops the rows that got a message.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The messages given so far, by row. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, row -> new ArrayList<>()).add(message);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** A message of the given level; an error refuses the row like addErrorMessage. */
    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addErrorMessage(dataEntity, message);
    }
}
