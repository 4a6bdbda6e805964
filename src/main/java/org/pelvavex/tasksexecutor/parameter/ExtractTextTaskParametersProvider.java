/*
 * Builds text-extraction parameters from JSON. It applies the existing-output policy with RENAME
 * as default, then reads the PDF sources and the single or multiple output target. Unlike most
 * providers here, it sets neither an output prefix nor compression.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;

import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.ExtractTextParameters;

/**
 * Convert Json to {@link ExtractTextParameters}
 * 
 */
public class ExtractTextTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public ExtractTextParameters provide(JsonNode root) {
        ExtractTextParameters parameters = new ExtractTextParameters();
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));

        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.EXTRACT_TEXT;
    }
}
