/*
 * Builds split-by-bookmarks parameters. It requires an integer "bookmarksLevel" and can narrow
 * which bookmark titles cause a split. The default name prefix is chosen only after sources are
 * attached, because it depends on how many source files were given.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;
import java.util.regex.Pattern;

import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.SplitByOutlineLevelParameters;

public class SplitByOutlineLevelTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public SplitByOutlineLevelParameters provide(JsonNode root) {
        // A missing level throws TaskExecutionFailure before any other field is read.
        SplitByOutlineLevelParameters p = new SplitByOutlineLevelParameters(
                Optional.ofNullable(JsonUtils.intOption(root, "bookmarksLevel"))
                        .orElseThrow(() -> new TaskExecutionFailure("Invalid bookmarks level")));
        p.setOptimizationPolicy(OptimizationPolicy.AUTO);
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        p.discardOutline(JsonUtils.booleanOption(root, "discardOutline", false));
        // A value starting with "(.*)" is used verbatim as a regex; any other value is matched
        // literally. For example, "Part 1" becomes "(.*)(\QPart 1\E)(.*)", so characters such as
        // "." lose their regex meaning.
        Optional.ofNullable(JsonUtils.stringOption(root, "bookmarksExpression")).map(r -> {
            if (r.startsWith("(.*)")) {
                return r;
            }
            return String.format("(.*)(%s)(.*)", Pattern.quote(r));
        }).ifPresent(p::setMatchingTitleRegEx);
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withMultipleTaskOutput(root, p);
        // This check must run after withMultiplePdfFileSources has filled the source list. With
        // two or more sources the default adds [BASENAME], so output names also carry the source
        // file's name.
        if (p.getSourceList().size() > 1) {
            p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "[BASENAME]_[FILENUMBER]_[BOOKMARK_NAME_STRICT]"));
        } else {
            p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern", "[FILENUMBER]_[BOOKMARK_NAME_STRICT]"));
        }
        return p;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.SPLIT_BY_BOOKMARKS;
    }

}
