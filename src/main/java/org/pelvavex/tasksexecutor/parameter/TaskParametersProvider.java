package org.pelvavex.tasksexecutor.parameter;

import org.sejda.model.parameter.base.TaskParameters;

/**
 * Parameters providers are classes that are able to provide task parameters
 * object instances.
 *
 * @param <T> type of request data needed to provide parameters
 */
@FunctionalInterface
public interface TaskParametersProvider<T> {
    /**
     * Returns parameters built from the request; implementations throw when the request lacks
     * required values.
     */
    TaskParameters provide (T request);
}
