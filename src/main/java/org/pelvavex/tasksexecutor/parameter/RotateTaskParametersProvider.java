/*
 * Builds rotate task parameters in one of two modes, chosen by the "pages" field. With no
 * predefined set (fallback NONE), each object in the required "rotations" array pairs page ranges
 * with a degrees value, and every range is added with that rotation. Otherwise a single root-level
 * "degrees" applies to the whole predefined page set. Both modes then share the output policy, the
 * "rotated_" prefix fallback, compression, PDF sources and output settings.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.RotateParameters;
import org.sejda.model.pdf.page.PageRange;
import org.sejda.model.pdf.page.PredefinedSetOfPages;
import org.sejda.model.rotation.Rotation;

public class RotateTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public RotateParameters provide(JsonNode root) {
        PredefinedSetOfPages predefinedPages = JsonUtils.enumOption(root, "pages", PredefinedSetOfPages.class,
                PredefinedSetOfPages.NONE);
        RotateParameters p;
        // A request without "pages", or with it set to NONE, takes this per-range branch and must
        // supply a non-empty "rotations" array.
        if (PredefinedSetOfPages.NONE == predefinedPages) {
            p = new RotateParameters();

            ArrayNode rotations = Optional.ofNullable(root.get("rotations")).filter(JsonNode::isArray)
                    .map(n -> (ArrayNode) n).filter(n -> n.size() > 0)
                    .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("No rotation given")));

            Stream<JsonNode> rotationsStream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                    rotations.iterator(), Spliterator.ORDERED | Spliterator.IMMUTABLE), false);
            // Non-object entries are skipped, so an array holding only numbers passes the size
            // check, adds no ranges and does not throw.
            rotationsStream.filter(r -> r.isObject()).map(r -> (ObjectNode) r).forEach(r -> {
                Set<PageRange> ranges = JsonUtils.pageRangesOptionRequired(r);
                // A missing degrees value throws before any range of this entry is added. Ranges
                // from earlier entries are already on p when that happens.
                Rotation rotation = Rotation.getRotation(Optional.ofNullable(JsonUtils.intOption(r, "degrees"))
                        .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Invalid degrees value"))));
                // Every range of one entry receives the same rotation.
                ranges.forEach(range -> p.addPageRange(range, rotation));
            });
        } else {
            // In this mode "rotations" is never read, and a root "degrees" is mandatory.
            p = new RotateParameters(
                    Rotation.getRotation(Optional.ofNullable(JsonUtils.intOption(root, "degrees"))
                            .orElseThrow(() -> new TaskExecutionFailure(
                                    I18n.localize("Undefined rotation for predefined set of pages")))),
                    predefinedPages);
        }
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "rotated_"));
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withSingleOrMultipleTaskOutput(root, p);
        return p;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.ROTATE;
    }

}
