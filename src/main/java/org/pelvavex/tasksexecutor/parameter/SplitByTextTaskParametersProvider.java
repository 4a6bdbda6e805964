/*
 * Builds split-by-text-content parameters. The "area" rectangle read from the request goes to the
 * constructor, and optional "startsWith" and "endsWith" strings are passed on. The default output
 * name combines file number and found text. Outputs go to multiple destinations, with AUTO
 * optimization and compression set.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.SplitByTextContentParameters;

public class SplitByTextTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public SplitByTextContentParameters provide(JsonNode root) {
        SplitByTextContentParameters p = new SplitByTextContentParameters(
                JsonUtils.topLeftRectangularBoxOption(root, "area"));
        p.setOptimizationPolicy(OptimizationPolicy.AUTO);
        p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "[FILENUMBER]_[TEXT]"));
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        p.discardOutline(JsonUtils.booleanOption(root, "discardOutline", false));
        // Neither string has a fallback value here, unlike the prefix and policy above.
        p.setStartsWith(JsonUtils.stringOption(root, "startsWith"));
        p.setEndsWith(JsonUtils.stringOption(root, "endsWith"));
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withMultipleTaskOutput(root, p);
        return p;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.SPLIT_BY_TEXT;
    }

}
