/*
 * Builds split-by-size parameters. The request's "size" and "sizeUnit" are converted into a byte
 * threshold that is passed to the constructor. Optimization, naming, output policy and outline
 * options are then applied.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.SplitBySizeParameters;

public class SplitBySizeTaskParametersProvider implements JsonToTaskParametersProvider{

    @Override
    public SplitBySizeParameters provide(JsonNode root) {
        SplitBySizeParameters p = new SplitBySizeParameters(sizeFrom(root));
        p.setOptimizationPolicy(OptimizationPolicy.AUTO);
        p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "[FILENUMBER]_[BASENAME]"));
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        p.discardOutline(JsonUtils.booleanOption(root, "discardOutline", false));
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withMultipleTaskOutput(root, p);
        return p;
    }
    

    /**
     * Size is read as text, so both numbers and strings are accepted, and commas become dots so
     * "1,5" parses. With the MB unit, 1.5 × 1048576 gives 1572864 after rounding. A missing size
     * throws RuntimeException, and non-numeric text throws NumberFormatException from parseDouble.
     */
    private Long sizeFrom(JsonNode node) {
        return Optional.ofNullable(node.get("size")).map(JsonNode::asText).map(s -> s.replaceAll(",", "\\."))
                .map(Double::parseDouble).map(d -> Math.round(d * sizeUnit(node)))
                .orElseThrow(() -> new RuntimeException(I18n.localize("Unknown size")));
    }

    /**
     * Only "KB" selects 1024, in any case and with surrounding spaces ignored. Anything else,
     * including an absent field, "MB" or "GB", yields 1048576.
     */
    private int sizeUnit(JsonNode node) {
        return Optional.ofNullable(node.get("sizeUnit")).map(JsonNode::asText).map(String::toUpperCase)
                .filter(s -> s.trim().equals("KB")).map(s -> 1024).orElse(1024 * 1024);
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.SPLIT_BY_SIZE;
    }
}
