/*
 * Builds page-based split parameters. buildParams picks the concrete subtype, and provide then
 * applies the shared optimization, output policy, outline, naming, compression, sources and
 * outputs to whichever subtype was returned.
 */
package org.pelvavex.tasksexecutor.parameter;

import com.fasterxml.jackson.databind.JsonNode;

import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.AbstractSplitByPageParameters;
import org.sejda.model.parameter.SimpleSplitParameters;
import org.sejda.model.parameter.SplitByEveryXPagesParameters;
import org.sejda.model.parameter.SplitByPagesParameters;
import org.sejda.model.pdf.page.PredefinedSetOfPages;

public class SplitTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public AbstractSplitByPageParameters provide(JsonNode root) {
        AbstractSplitByPageParameters p = buildParams(root);
        p.setOptimizationPolicy(OptimizationPolicy.AUTO);
        p.setExistingOutputPolicy(JsonUtils.enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class,
                ExistingOutputPolicy.RENAME));
        p.discardOutline(JsonUtils.booleanOption(root, "discardOutline", false));
        // No fallback prefix is supplied here, unlike the other split providers.
        p.setOutputPrefix(JsonUtils.stringOption(root, "outputFilenamePattern"));
        JsonUtils.enableCompression(p);
        JsonUtils.withMultiplePdfFileSources(root, p);
        JsonUtils.withMultipleTaskOutput(root, p);
        return p;
    }

    /**
     * A positive "step" takes precedence over everything else, so step 3 with pages ODD still
     * splits every 3 pages. A step of zero, a negative step or no step falls through to the
     * predefined set. Explicit page numbers are read only when neither is given.
     */
    private AbstractSplitByPageParameters buildParams(JsonNode root) {
        PredefinedSetOfPages predefinedPages = JsonUtils.enumOption(root, "pages", PredefinedSetOfPages.class,
                PredefinedSetOfPages.NONE);
        Integer step = JsonUtils.intOption(root, "step", 0);
        if (step > 0) {
            return new SplitByEveryXPagesParameters(step);
        } else if (PredefinedSetOfPages.NONE != predefinedPages) {
            return new SimpleSplitParameters(predefinedPages);
        } else {
            // In this branch the split points come solely from pagesOption on the root node.
            SplitByPagesParameters p = new SplitByPagesParameters();
            p.addPages(JsonUtils.pagesOption(root));
            return p;
        }
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.SPLIT;
    }

}
