package org.pelvavex.tasksexecutor.exception;

/**
 * Exception signalling a failure during the execution of a task
 * 
 *
 */
public class TaskExecutionFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Unchecked failure whose message is shown to the user as the failure reason.
     */
    public TaskExecutionFailure(String message) {
        super(message);
    }

    public TaskExecutionFailure(String message, Throwable cause) {
        super(message, cause);
    }

}
