/*
 * Builds repair task parameters from a JSON request. The output name prefix falls back to
 * "repaired_" and existing outputs to RENAME unless the request sets them. Sources are read as a
 * list of PDF files, output may be one destination or several, and enableCompression is called on
 * every request.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.RepairParameters;

public class RepairTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public RepairParameters provide(JsonNode root) {
        RepairParameters p = new RepairParameters();
        p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "repaired_"));
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withSingleOrMultipleTaskOutput(root, p);
        return p;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.REPAIR;
    }

}
