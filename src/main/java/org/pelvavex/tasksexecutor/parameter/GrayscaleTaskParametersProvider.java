/*
 * Builds grayscale-conversion parameters from JSON. The "imageConversion" and "contentConversion"
 * strings become two flags. Compression is then enabled, and sources and output are read.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;

import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.ConvertToGrayscaleParameters;

/**
 * Convert Json to {@link ConvertToGrayscaleParameters}
 * 
 */
public class GrayscaleTaskParametersProvider implements JsonToTaskParametersProvider {

    /**
     * The default for both conversion fields, and the value each one is compared with.
     */
    private static final String GRAYSCALE = "grayscale";

    @Override
    public ConvertToGrayscaleParameters provide(JsonNode root) {
        ConvertToGrayscaleParameters parameters = new ConvertToGrayscaleParameters();
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "grayscale_"));
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        // Images are converted when the field is absent or "grayscale"; any other value turns
        // conversion off.
        parameters
                .setConvertImages(GRAYSCALE.equals(stringOption(root, "imageConversion", GRAYSCALE)));
        // The test is inverted: when the field is absent or "grayscale", the flag stays false, and
        // any other value, for example "black", sets text to black.
        parameters.setConvertTextToBlack(
                !GRAYSCALE.equals(stringOption(root, "contentConversion", GRAYSCALE)));

        enableCompression(parameters);
        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.GRAYSCALE;
    }

}
