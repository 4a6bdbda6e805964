package org.pelvavex.tasksexecutor.exception;

/**
 * Exception thrown when an upgrade is required for custom modules
 * 
 *
 */
public class UpgradeRequiredException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  

    /**
     * Unchecked; TaskResult flags the result as needing an upgrade when it sees this.
     */
    public UpgradeRequiredException(String message) {
        super(message);
    }

}
