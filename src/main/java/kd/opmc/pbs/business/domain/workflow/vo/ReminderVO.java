/*
 * The outcome of a reminder (push) on a run-time task: whether it went out and, if not, the error
 * type (1: the task's status does not allow it, 2: the handler's system account is disabled) and,
 * where one is given, the message that says why.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * @description: 催办结果
 */
public class ReminderVO {
    private final boolean sucess;
    private final int errorType;

    public ReminderVO(boolean sucess, int errorType) {
        this.sucess = sucess;
        this.errorType = errorType;
    }

    public boolean isSucess() {
        return sucess;
    }

    public int getErrorType() {
        return errorType;
    }

    private String errorMessage;

    public ReminderVO(boolean sucess, int errorType, String errorMessage) {
        this(sucess, errorType);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
