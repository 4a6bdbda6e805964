/*
 * Builds combine-and-reorder parameters from JSON in two passes. First, each non-blank "files"
 * entry becomes a PDF or image merge input, in array order. Then each "filePages" text fragment
 * picks a page of one of those inputs by its zero-based position. Bad page fragments are logged
 * and skipped, but a missing "files" or "filePages" array fails the request. The file pass must
 * come first because the page pass checks indexes against the number of inputs it produced.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.input.ImageMergeInput;
import org.sejda.model.input.PdfMergeInput;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.CombineReorderParameters;
import org.sejda.model.rotation.Rotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert Json to {@link CombineReorderParameters}
 *
 */
public class CombineReorderTaskParametersProvider implements JsonToTaskParametersProvider {

    /**
     * Used only to report "filePages" fragments that are skipped.
     */
    private static Logger LOG = LoggerFactory.getLogger(CombineReorderTaskParametersProvider.class);

    @Override
    public CombineReorderParameters provide(JsonNode root) {

        CombineReorderParameters parameters = new CombineReorderParameters();
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));

        ArrayNode input = Optional.ofNullable(root.get("files")).filter(JsonNode::isArray).map(a -> (ArrayNode) a)
                .filter(a -> a.size() > 0)
                .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("No valid input file found")));
        // Each entry is read as text and blank ones are dropped, so input positions follow the
        // non-blank entries only. toMergeInput yields either a PDF or an image source, and
        // either() wraps it in the matching merge input type.
        StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(input.iterator(),
                        Spliterator.ORDERED | Spliterator.IMMUTABLE), false).map(
                        JsonNode::asText)
                .filter(StringUtils::isNotBlank).map(JsonUtils::toMergeInput).forEach(source -> parameters
                .addInput(source.either(PdfMergeInput::new, ImageMergeInput::new)));

        enableCompression(parameters);
        withSingleTaskOutput(root, parameters);

        // This is read after all inputs are added. filePages entries with a negative file index or
        // one at or above this count are logged and skipped.
        int inputSize = parameters.getInputList().size();

        // Read after the inputs and the output, so a request without page definitions fails only
        // at this point.
        ArrayNode pages = Optional.ofNullable(root.get("filePages")).filter(JsonNode::isArray).map(a -> (ArrayNode) a)
                .filter(a -> a.size() > 0)
                .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing input pages definition")));
        Stream<JsonNode> pagesStream = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(pages.iterator(), Spliterator.ORDERED | Spliterator.IMMUTABLE),
                false);
        // Each fragment has the form "file:page[:rotation]", for example "1:3:90", which is page 3
        // of the second input rotated by 90. A fragment without a colon is logged and skipped.
        pagesStream.map(JsonNode::asText).filter(StringUtils::isNoneBlank).map(s -> s.split(":")).forEach(fragment -> {
            // Parsing failures are caught below for each fragment, so one bad entry does not stop
            // the others.
            try {
                int fileIndex = Integer.parseInt(fragment[0].trim());
                int page = Integer.parseInt(fragment[1].trim());
                if (fileIndex >= 0 && fileIndex < inputSize) {
                    // Only exactly three parts carry a rotation: "0:2:90" adds page 2 of the first
                    // input rotated by 90, while "0:2:90:x" has four parts and adds page 2 without
                    // rotation.
                    if (fragment.length == 3) {
                        parameters.addPage(fileIndex, page, Rotation.getRotation(Integer.parseInt(fragment[2].trim())));
                    } else {
                        parameters.addPage(fileIndex, page);
                    }
                } else {
                    // With two inputs, "2:1" lands here because the valid indexes are 0 and 1.
                    LOG.error("Invalid file index {} in {}", fileIndex, Arrays.toString(fragment));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // A non-numeric part, such as in "a:1" or "0:b", ends here.
                LOG.error("Invalid filePage definition " + Arrays.toString(fragment), e);
            }
        });
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.COMBINE_REORDER;
    }

}
