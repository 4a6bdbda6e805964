/*
 * Builds a merge task's parameters from a JSON request. Flags and policies are read first, each
 * with a fixed fallback value. The "input" array is then walked in order, and each object entry
 * becomes either a PDF input with optional page ranges or an image input. Compression and a single
 * output destination are applied last to the same object. A missing, non-array or empty "input"
 * aborts with a localized failure before any input is added.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.commons.Either;
import org.sejda.model.input.FileSource;
import org.sejda.model.input.ImageMergeInput;
import org.sejda.model.input.PdfFileSource;
import org.sejda.model.input.PdfMergeInput;
import org.sejda.model.outline.OutlinePolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.MergeParameters;
import org.sejda.model.pdf.form.AcroFormPolicy;
import org.sejda.model.toc.ToCPolicy;

public class MergeTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public MergeParameters provide(JsonNode root) {
        MergeParameters p = new MergeParameters();
        // All four flags pass false as the fallback, so a request that leaves them out gets none
        // of these page additions.
        p.setBlankPageIfOdd(JsonUtils.booleanOption(root, "blankPageIfOdd", false));
        p.setNormalizePageSizes(JsonUtils.booleanOption(root, "normalizePageSizes", false));
        p.setFilenameFooter(JsonUtils.booleanOption(root, "filenameFooter", false));
        p.setFirstInputCoverTitle(JsonUtils.booleanOption(root, "firstFileIsCover", false));
        p.setTableOfContentsPolicy(JsonUtils.enumOption(root, "tocPolicy", ToCPolicy.class, ToCPolicy.NONE));
        p.setOutlinePolicy(JsonUtils.enumOption(root, "outlinePolicy", OutlinePolicy.class, OutlinePolicy.RETAIN));
        p.setAcroFormPolicy(JsonUtils.enumOption(root, "acroFormPolicy", AcroFormPolicy.class, AcroFormPolicy.MERGE));
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        // The three checks send an absent key, {"input": {}} and {"input": []} to the same "No
        // valid input file found" failure.
        ArrayNode input = Optional.ofNullable(root.get("input")).filter(JsonNode::isArray).map(n -> (ArrayNode) n)
                .filter(n -> n.size() > 0)
                .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("No valid input file found")));
        // The stream is built with false for parallel, so entries are processed one at a time and
        // inputs are added in array order, which is the order the files are merged.
        Stream<JsonNode> inputsStream = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(input.iterator(), Spliterator.ORDERED | Spliterator.IMMUTABLE),
                false);
        // Entries that are not JSON objects, such as a bare string "a.pdf", are dropped without
        // error. An array holding only strings therefore passes the emptiness check above and
        // still yields parameters with no inputs.
        inputsStream.filter(r -> r.isObject()).map(r -> (ObjectNode) r).forEach(r -> {
            // A present but blank path such as "  " is treated like a missing one and throws
            // "Missing file field". This aborts the whole request rather than skipping that entry.
            Either<PdfFileSource, FileSource> source = Optional.ofNullable(JsonUtils.stringOption(r, "file"))
            // skip blank file paths
                    .filter(StringUtils::isNotBlank)
                    // map path to pdf or image input
                    .map(JsonUtils::toMergeInput)
                    // throw if no file field found
                    .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing file field")));

            // The left side of the Either is a PDF source and gets the entry's page ranges, with
            // an empty set passed as the fallback. The right side is wrapped as an image input,
            // which takes no ranges.
            p.addInput(source.either(s -> {
                PdfMergeInput pdfInput = new PdfMergeInput(s);
                pdfInput.addAllPageRanges(JsonUtils.pageRangesOption(r, Collections.emptySet()));
                return pdfInput;
            }, ImageMergeInput::new));
        });
        JsonUtils.enableCompression(p);
        // Output is read as a single destination, since all inputs are combined into one result.
        JsonUtils.withSingleTaskOutput(root, p);
        return p;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.MERGE;
    }

}
