/*
 * Reuses the extract-pages parsing and then inverts the page selection, so the pages named in the
 * request are the ones left out.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;

import com.fasterxml.jackson.databind.JsonNode;

import org.sejda.model.parameter.ExtractPagesParameters;

/**
 * Convert Json to {@link ExtractPagesParameters} with invert selection enabled
 * 
 */
public class DeletePagesTaskParametersProvider extends ExtractPagesTaskParametersProvider {

    @Override
    public ExtractPagesParameters provide(JsonNode root) {
        ExtractPagesParameters parameters = super.provide(root);
        parameters.setInvertSelection(true);
        // Replaces the "extracted_" default set by the parent with "deleted_"; a given pattern is
        // simply set to the same value twice.
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "deleted_"));
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.DELETE_PAGES;
    }

}
