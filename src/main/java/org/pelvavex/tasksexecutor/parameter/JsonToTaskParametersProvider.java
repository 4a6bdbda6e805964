package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Each implementation declares the single task type it handles, and the default provider uses that
 * type as its lookup key.
 */
public interface JsonToTaskParametersProvider extends TaskParametersProvider<JsonNode> {
    /**
     * @return the type of task handled by this provider
     */
    ParameterProviderType type();
}
