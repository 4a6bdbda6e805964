/*
 * Stand-in: replaces the served sejda-model 4.3.14 TaskExecutionContext, which lacks
 * assertTaskNotCancelled() (called by HtmlToPdfTask). It keeps every member the served Sejda calls.
 */
package org.sejda.model.task;

import java.util.Objects;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.sejda.model.exception.TaskExecutionException;
import org.sejda.model.exception.TaskNonLenientExecutionException;
import org.sejda.model.parameter.base.TaskParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of one task execution: its metadata, timing, output counter and leniency.
 */
public class TaskExecutionContext {
    private static final Logger LOG = LoggerFactory.getLogger(TaskExecutionContext.class);

    private final StopWatch stopWatch = new StopWatch();
    private final NotifiableTaskMetadata taskMetadata;
    private final Task<? extends TaskParameters> task;
    private final boolean lenient;
    private int outputDocumentsCounter = 0;

    public TaskExecutionContext(Task<? extends TaskParameters> task, boolean lenient) {
        if (Objects.isNull(task)) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        this.task = task;
        this.lenient = lenient;
        this.taskMetadata = new NotifiableTaskMetadata(task);
    }

    public NotifiableTaskMetadata notifiableTaskMetadata() {
        return taskMetadata;
    }

    @SuppressWarnings("rawtypes")
    public Task task() {
        return task;
    }

    public void taskStart() {
        stopWatch.start();
    }

    public void taskEnded() {
        stopWatch.stop();
        LOG.info("Task ({}) executed in {}", task, DurationFormatUtils.formatDurationWords(stopWatch.getTime(), true, true));
    }

    public long executionTime() {
        return stopWatch.getTime();
    }

    public int incrementAndGetOutputDocumentsCounter() {
        return ++outputDocumentsCounter;
    }

    public int outputDocumentsCounter() {
        return outputDocumentsCounter;
    }

    public void assertTaskIsLenient(Exception e) throws TaskNonLenientExecutionException {
        if (!lenient) {
            throw new TaskNonLenientExecutionException(e);
        }
    }

    public void assertTaskIsLenient(String message) throws TaskNonLenientExecutionException {
        if (!lenient) {
            throw new TaskNonLenientExecutionException(message);
        }
    }

    /**
     * A task is cancelled by interrupting the thread that executes it.
     */
    public void assertTaskNotCancelled() throws TaskExecutionException {
        if (Thread.currentThread().isInterrupted()) {
            throw new TaskExecutionException("Task was cancelled");
        }
    }
}
