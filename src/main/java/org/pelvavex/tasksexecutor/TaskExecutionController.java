/*
 * Runs a task through the given TaskExecutionService after adding listeners that update the
 * TaskResult as the library publishes start, progress and warning events. Progress is only logged,
 * and completion or failure is left to listeners registered elsewhere.
 */
package org.pelvavex.tasksexecutor;

import org.pelvavex.tasksexecutor.model.TaskResult;
import org.sejda.core.notification.context.GlobalNotificationContext;
import org.sejda.core.service.TaskExecutionService;
import org.sejda.model.notification.event.PercentageOfWorkDoneChangedEvent;
import org.sejda.model.notification.event.TaskExecutionStartedEvent;
import org.sejda.model.notification.event.TaskExecutionWarningEvent;
import org.sejda.model.parameter.base.TaskParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the task pre/post execution.
 */
public class TaskExecutionController {
    private static Logger LOG = LoggerFactory.getLogger(TaskExecutionController.class);

    static {
        // instructs sejda to use SAMBox AsynchWriter
        System.setProperty("sejda.sambox.asyncwriter", Boolean.TRUE.toString());
        // Both properties are set once when the class loads, so they are in place before any
        // service call.
        System.setProperty("sejda.unethical.read", Boolean.TRUE.toString());
    }

    private TaskExecutionService service;

    public TaskExecutionController(TaskExecutionService service) {
        this.service = service;
    }

    /**
     * Perform common steps to execute the task
     * 
     * @param params
     * @param result
     */
    public void execute(TaskParameters params, TaskResult result) {
        // Listeners go first so events published during the run update the result.
        registerListeners(result);
        service.execute(params);
    }

    private void registerListeners(TaskResult result) {
        GlobalNotificationContext.getContext().addListener(TaskExecutionStartedEvent.class, event -> {
            result.processing();
        });
        GlobalNotificationContext.getContext().addListener(PercentageOfWorkDoneChangedEvent.class, event -> {
            // Undetermined progress carries no meaningful percentage, so only determinate values
            // are logged.
            if (!event.isUndetermined()) {
                LOG.info("Task progress: {}% done", event.getPercentage().toPlainString());
            }
        });
        GlobalNotificationContext.getContext().addListener(TaskExecutionWarningEvent.class, event -> {
            // Warnings are collected into the result so they appear in the written JSON.
            result.addWarning(event.getWarning());
        });
    }

}
