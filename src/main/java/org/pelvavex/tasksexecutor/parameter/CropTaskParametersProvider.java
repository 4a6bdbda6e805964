/*
 * Builds crop parameters from JSON. It takes either one "area" box for all pages or a "pageAreas"
 * object that maps page numbers to boxes. It then adds the PDF sources and the output target. Form
 * handling, output prefix and existing-output policy have defaults when absent. A request with
 * neither area field fails before any source is read.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.booleanOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.rectangularBoxOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.CropParameters;
import org.sejda.model.pdf.form.AcroFormPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert Json to {@link CropParameters}
 * 
 */
public class CropTaskParametersProvider implements JsonToTaskParametersProvider {

    private static Logger LOG = LoggerFactory.getLogger(CropTaskParametersProvider.class);
    /**
     * Key of the per-page area object, used both for the presence test and for the lookup.
     */
    private static final String FIELD_PAGEAREAS = "pageAreas";

    @Override
    public CropParameters provide(JsonNode root) {
        CropParameters parameters = new CropParameters();
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        // Forms are flattened only when "flattenForm" is true; otherwise, including when it is
        // absent, they are discarded.
        parameters.setAcroFormPolicy(
                booleanOption(root, "flattenForm", false) ? AcroFormPolicy.FLATTEN : AcroFormPolicy.DISCARD);
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "cropped_"));
        // When both fields are present, "area" wins and "pageAreas" is ignored.
        if (root.has("area")) {
            parameters.addCropArea(rectangularBoxOption(root, "area"));
        } else if (root.has(FIELD_PAGEAREAS)) {
            // has() has already shown that the key exists, so this fails only when the value is
            // not an object, for example an array.
            ObjectNode pageAreas = Optional.ofNullable(root.get(FIELD_PAGEAREAS))
                    .filter(p -> p.isObject()).map(o -> (ObjectNode) o).orElseThrow(
                            () -> new TaskExecutionFailure(I18n.localize("Invalid page areas definition")));
            // Each field name is a page number, so {"3": {...}} adds a crop area for page 3.
            StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(pageAreas.fieldNames(),
                            Spliterator.DISTINCT | Spliterator.IMMUTABLE), false)
                    .forEach(fieldName -> {
                        try {
                            parameters.addCropArea(Integer.parseInt(fieldName),
                                    rectangularBoxOption(pageAreas, fieldName));
                        } catch (NumberFormatException e) {
                            // A non-numeric key such as "first" is logged and skipped; the other
                            // pages still get their areas.
                            LOG.error("Invalid page number found in page areas definition: " + fieldName, e);
                        }
                    });
        } else {
            throw new TaskExecutionFailure(I18n.localize("No pages to crop"));
        }
        enableCompression(parameters);
        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);
        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.CROP;
    }
}
