/*
 * Builds HTML-to-PDF parameters from JSON that describes conversions already done. Each "input"
 * object pairs an origin URL or HTML with the path of its converted temporary file. Optional
 * "warnings" strings are attached, and the output prefix and target are read last. No compression
 * and no default prefix are set here.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.custom.parameter.HtmlToPdfParameters;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.output.ExistingOutputPolicy;

/**
 * Convert Json to {@link HtmlToPdfParameters}
 *
 */
public class HtmlToPdfTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public HtmlToPdfParameters provide(JsonNode root) {
        HtmlToPdfParameters parameters = new HtmlToPdfParameters();

        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));

        // An absent, non-array or empty "input" fails with the same message.
        ArrayNode input = Optional.ofNullable(root.get("input")).filter(JsonNode::isArray).map(a -> (ArrayNode) a)
                .filter(a -> a.size() > 0).orElseThrow(
                        () -> new TaskExecutionFailure(I18n.localize("No valid input URL or HTML file found")));
        Stream<JsonNode> inputsStream = StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(input.iterator(), Spliterator.IMMUTABLE), true);
        // Non-object entries are skipped silently, while an object missing either field fails the
        // whole request.
        inputsStream.filter(JsonNode::isObject).map(o -> (ObjectNode) o).forEach(inputObject -> {
            // Paths::get only builds the path; nothing here checks that the file exists.
            Path converted = Optional.ofNullable(JsonUtils.stringOption(inputObject, "converted"))
                    .filter(StringUtils::isNotBlank).map(Paths::get)
                    .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing converted temporary file")));
            // The origin is kept as text, whether URL or HTML, without any parsing.
            String origin = Optional.ofNullable(JsonUtils.stringOption(inputObject, "origin"))
                    .filter(StringUtils::isNotBlank)
                    .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing original URL or HTML")));

            parameters.addConverted(origin, converted);
        });

        // Warnings are optional; blank ones are dropped and the rest are added in array order.
        Optional.ofNullable(root.get("warnings")).filter(JsonNode::isArray).map(w -> (ArrayNode) w)
                .ifPresent(warnings -> {
                    StreamSupport.stream(Spliterators.spliteratorUnknownSize(warnings.iterator(), Spliterator.IMMUTABLE),
                            false).map(JsonNode::asText).filter(StringUtils::isNotBlank)
                            .forEach(parameters::addWarning);
                });

        // Unlike the other providers, no default prefix is supplied, so an absent pattern is
        // passed on as the one-argument stringOption result.
        parameters.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern"));
        JsonUtils.withSingleOrMultipleTaskOutput(root, parameters);

        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.HTML_TO_PDF;
    }

}
