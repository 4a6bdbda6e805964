/*
 * Builds the parameters for an alternate mix of several PDFs from a JSON request. Each object in
 * the "input" array becomes one mix input with its file, page step and reverse flag. Inputs are
 * added in array order. After that the request must hold at least two inputs, and the single
 * output target is read from the root. A missing or empty "input" fails before any entry is read.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.booleanOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.intOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleTaskOutput;
import static org.pelvavex.tasksexecutor.util.Requires.requireTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.input.PdfFileSource;
import org.sejda.model.input.PdfMixInput;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.AlternateMixMultipleInputParameters;

/**
 * Convert Json to {@link AlternateMixMultipleInputParameters}
 * 
 */
public class AlternateMixTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public AlternateMixMultipleInputParameters provide(JsonNode root) {
        AlternateMixMultipleInputParameters parameters = new AlternateMixMultipleInputParameters();
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        enableCompression(parameters);
        // The array must exist and hold at least one element; an absent, non-array or empty
        // "input" all end in the same failure.
        ArrayNode input = Optional.ofNullable(root.get("input")).filter(JsonNode::isArray).map(a -> (ArrayNode) a)
                .filter(a -> a.size() > 0)
                .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("No valid input file found")));
        Stream<JsonNode> inputsStream = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(input.iterator(), Spliterator.ORDERED | Spliterator.IMMUTABLE),
                false);
        // Entries that are not objects are skipped without error, so they do not count towards the
        // two-input minimum checked below.
        inputsStream.filter(JsonNode::isObject).map(o -> (ObjectNode) o).forEach(inputObject -> {
            // A missing or blank "file" fails the whole request rather than skipping just this
            // entry.
            PdfFileSource file = Optional
                    .ofNullable(JsonUtils.stringOption(inputObject, "file"))
                    .filter(StringUtils::isNotBlank).map(JsonUtils::toPdfSource)
                    .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing file field")));
            // An absent, zero or negative step falls back to 1; for example "step": 0 gives 1
            // while "step": 3 stays 3.
            Integer step = Optional.ofNullable(intOption(inputObject, "step")).filter(v -> v > 0).orElse(1);
            // Pages are taken in reverse only when "reverse" is true; it is false when absent.
            boolean reverse = booleanOption(inputObject, "reverse", false);
            parameters.addInput(new PdfMixInput(file, reverse, step));
        });
        // Counts the inputs actually added. An array holding one object and one string yields a
        // single input and fails here.
        requireTrue(parameters.getInputList().size() > 1,
                I18n.localize("AltrenateMix requires at least 2 PDF files"));
        withSingleTaskOutput(root, parameters);
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.ALTERNATE_MIX;
    }

}
