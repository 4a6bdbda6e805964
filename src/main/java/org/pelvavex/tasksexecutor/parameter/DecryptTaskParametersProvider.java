/*
 * Builds decrypt parameters from JSON. It sets the output prefix, defaulting to "decrypted_",
 * applies the existing-output policy with RENAME as default and turns on compression. Then it
 * reads the PDF sources and the single or multiple output target from the root.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;

import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.DecryptParameters;

/**
 * Convert Json to {@link DecryptParameters}
 * 
 */
public class DecryptTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public DecryptParameters provide(JsonNode root) {
        DecryptParameters parameters = new DecryptParameters();
        // A given "outputFilenamePattern" replaces the "decrypted_" default.
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "decrypted_"));
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        enableCompression(parameters);
        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.DECRYPT;
    }

}
