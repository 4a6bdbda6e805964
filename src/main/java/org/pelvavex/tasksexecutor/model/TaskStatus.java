/*
 * These are the lifecycle states a TaskResult moves through, starting at QUEUED.
 */
package org.pelvavex.tasksexecutor.model;

public enum TaskStatus {

    QUEUED, PROCESSING, FAILED, COMPLETED;
}
