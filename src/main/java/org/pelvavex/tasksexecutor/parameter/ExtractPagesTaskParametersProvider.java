/*
 * Builds extract-pages parameters from JSON. Pages are selected either by a predefined set named
 * in "pages" or, when that is absent or NONE, by required page ranges. Optimization is always
 * AUTO, and compression is turned on before sources and output are read.
 * DeletePagesTaskParametersProvider calls this method and then adjusts the result.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.booleanOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.pageRangesOptionRequired;
import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;

import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.ExtractPagesParameters;
import org.sejda.model.pdf.page.PredefinedSetOfPages;

/**
 * Convert Json to {@link ExtractPagesParameters}
 * 
 */
public class ExtractPagesTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public ExtractPagesParameters provide(JsonNode root) {
        // The constructor takes the predefined set, so it is resolved before anything else; an
        // absent value means NONE.
        PredefinedSetOfPages predefinedPages = enumOption(root, "pages", PredefinedSetOfPages.class,
                PredefinedSetOfPages.NONE);
        ExtractPagesParameters parameters = new ExtractPagesParameters(predefinedPages);
        parameters.setOptimizationPolicy(OptimizationPolicy.AUTO);
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "extracted_"));
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        // The outline is kept unless "discardOutline" is true.
        parameters.discardOutline(booleanOption(root, "discardOutline", false));
        // Page ranges are read, and required, only when no predefined set was chosen; with a
        // predefined set, any ranges in the request are ignored.
        if (PredefinedSetOfPages.NONE == predefinedPages) {
            parameters.addAllPageRanges(pageRangesOptionRequired(root));
        }
        enableCompression(parameters);
        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);
        return parameters;

    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.EXTRACT_PAGES;
    }

}
