/*
 * Dispatches a JSON request to the provider registered for its "type" field. Providers are found
 * once, in the constructor, through the Java ServiceLoader. They are kept in a map keyed by the
 * type each one reports.
 */
package org.pelvavex.tasksexecutor.parameter;

import static java.util.Objects.nonNull;
import static org.pelvavex.tasksexecutor.util.Requires.requireFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.parameter.base.TaskParameters;

/**
 * Provides {@link TaskParameters} delegating to the {@link JsonToTaskParametersProvider} registered for the task type
 *
 */
public class DefaultTaskParametersProvider implements TaskParametersProvider<JsonNode> {

    /**
     * Holds one provider per type: if two loaded providers report the same type, the one loaded
     * later replaces the earlier one.
     */
    private Map<ParameterProviderType, JsonToTaskParametersProvider> providers = new HashMap<>();

    public DefaultTaskParametersProvider() {
        ServiceLoader<JsonToTaskParametersProvider> loader = ServiceLoader.load(JsonToTaskParametersProvider.class);
        loader.forEach(provider -> providers.put(provider.type(), provider));
        // Construction fails when no provider is registered at all.
        requireFalse(providers.isEmpty(), "No TaskParameters provider available");
    }

    @Override
    public TaskParameters provide(JsonNode root) {
        // The null default means an absent type gives null and ends in the generic failure below.
        ParameterProviderType type = JsonUtils.enumOption(root, "type", ParameterProviderType.class, null);
        if (nonNull(type)) {
            // A type that parses but has no loaded provider fails with its name appended, which
            // tells it apart from a request with no type at all.
            return Optional.ofNullable(providers.get(type)).orElseThrow(
                    () -> new TaskExecutionFailure(I18n.localize("Unknown task type") + ": " + type.toString()))
                    .provide(root);
        }
        throw new TaskExecutionFailure(I18n.localize("Unknown task type"));
    }
}
