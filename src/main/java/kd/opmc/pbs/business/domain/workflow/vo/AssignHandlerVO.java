/*
 * The outcome of a change of a run-time task's handler (delete, adjust): whether it was done and,
 * if not, why.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * @description: 处理人变更结果
 */
public class AssignHandlerVO {
    private final boolean sucess;
    private final String errorMessage;

    public AssignHandlerVO(boolean sucess, String errorMessage) {
        this.sucess = sucess;
        this.errorMessage = errorMessage;
    }

    public boolean isSucess() {
        return sucess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The task (or, when handlers are set by role, the role) that the result is for. */
    private long taskId;

    public AssignHandlerVO(long taskId, boolean sucess, String errorMessage) {
        this(sucess, errorMessage);
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }
}
