/*
 * Each check throws TaskExecutionFailure with the given message when it fails and returns normally
 * otherwise; both other checks go through requireTrue.
 */
package org.pelvavex.tasksexecutor.util;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;

/**
 * Preconditions whose failure reaches the task result with the given message.
 */
public final class Requires {

    private Requires() {
    }

    public static void requireTrue(boolean condition, String message) {
        if (!condition) {
            throw new TaskExecutionFailure(message);
        }
    }

    public static void requireFalse(boolean condition, String message) {
        // Negates the condition, so a true value fails.
        requireTrue(!condition, message);
    }

    public static void requireNotBlank(String value, String message) {
        requireTrue(StringUtils.isNotBlank(value), message);
    }
}
