/*
 * Checks the JsonUtils readers that turn task options from JSON into Sejda parameter values: typed
 * options, enums, page ranges, boxes, outputs and inputs. A missing or null option gives the
 * default, and a value of the wrong type fails with TaskExecutionFailure naming the field. A
 * required value that is absent fails with a "Missing value for" message. Bad page syntax and an
 * output path that does not exist fail with ConversionException instead.
 */
package org.pelvavex.tasksexecutor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.sejda.conversion.exception.ConversionException;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.MergeParameters;
import org.sejda.model.parameter.SplitBySizeParameters;
import org.sejda.model.pdf.page.PredefinedSetOfPages;

class JsonUtilsTest {

    /**
     * JUnit gives each test a fresh temporary directory, which the file and output cases work in.
     */
    @TempDir
    File dir;

    private static JsonNode json(String text) throws IOException {
        return new ObjectMapper().readTree(text);
    }

    /**
     * Runs the code, requires a TaskExecutionFailure and compares its exact message.
     */
    private static void assertFails(String message, Executable executable) {
        assertEquals(message, assertThrows(TaskExecutionFailure.class, executable).getMessage());
    }

    @Test
    void optionsFallBackToTheirDefaultsAndRejectInvalidValues() throws IOException {
        // Here nothing is JSON null, so it counts as missing and gives the default 7. step and
        // reverse are strings where an int and a boolean are expected, so both fail.
        JsonNode node = json("{\"step\":\"two\",\"reverse\":\"maybe\",\"expires\":12,\"nothing\":null}");
        assertEquals(12L, JsonUtils.longOption(node, "expires", 0L));
        assertEquals(7, JsonUtils.intOption(node, "nothing", 7));
        assertEquals("x", JsonUtils.stringOption(node, "missing", "x"));
        assertFails("Invalid value for step", () -> JsonUtils.intOption(node, "step"));
        assertFails("Invalid value for reverse", () -> JsonUtils.booleanOption(node, "reverse", false));
    }

    @Test
    void enumsAreReadByConstantNameOnly() throws IOException {
        // The number 1 is not taken as an enum index, so ordinal falls back to RENAME. "1-3" is no
        // PredefinedSetOfPages name, so pages gives NONE.
        JsonNode node = json("{\"policy\":\"OVERWRITE\",\"ordinal\":1,\"pages\":\"1-3\"}");
        assertEquals(ExistingOutputPolicy.OVERWRITE, JsonUtils.enumOption(node, "policy", ExistingOutputPolicy.class));
        assertEquals(ExistingOutputPolicy.RENAME,
                JsonUtils.enumOption(node, "ordinal", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        assertEquals(PredefinedSetOfPages.NONE,
                JsonUtils.enumOption(node, "pages", PredefinedSetOfPages.class, PredefinedSetOfPages.NONE));
        // The same pages value read as ranges gives one range from 1 to 3, so its end is 3.
        assertEquals(3, JsonUtils.pageRangesOptionRequired(node).iterator().next().getEnd());
    }

    @Test
    void requiredValues() throws IOException {
        JsonNode empty = json("{}");
        assertFails("Missing value for pages", () -> JsonUtils.pageRangesOptionRequired(empty));
        assertFails("Missing value for pages", () -> JsonUtils.pagesOption(empty));
        assertFails("Missing value for output", () -> JsonUtils.withSingleTaskOutput(empty, new MergeParameters()));
        assertFails("No valid input file found",
                () -> JsonUtils.withMultiplePdfFileSources(empty, new SplitBySizeParameters(1)));
        // A file field holding only a space counts as missing.
        assertFails("Missing file field",
                () -> JsonUtils.withMultiplePdfFileSources(json("{\"input\":[{\"file\":\" \"}]}"), new SplitBySizeParameters(1)));
        assertThrows(ConversionException.class, () -> JsonUtils.pagesOption(json("{\"pages\":\"1,a\"}")));
        // The output path names a file that was never created in the temporary directory.
        assertThrows(ConversionException.class, () -> JsonUtils.withMultipleTaskOutput(
                json("{\"output\":\"" + new File(dir, "none") + "\"}"), new SplitBySizeParameters(1)));
    }

    @Test
    void boxes() throws IOException {
        // upsideDown has its bottom of 100 above its top of 10, so it is invalid. partial lacks
        // top, and the error names the field as partial.top.
        JsonNode node = json("{\"area\":{\"bottom\":10,\"left\":5,\"top\":100,\"right\":50},"
                + "\"upsideDown\":{\"bottom\":100,\"left\":5,\"top\":10,\"right\":50},\"partial\":{\"left\":5}}");
        assertEquals(100, JsonUtils.rectangularBoxOption(node, "area").getTop());
        assertFails("Invalid value for upsideDown", () -> JsonUtils.rectangularBoxOption(node, "upsideDown"));
        assertFails("Missing value for partial.top", () -> JsonUtils.topLeftRectangularBoxOption(node, "partial"));
        assertFails("Missing value for box", () -> JsonUtils.topLeftRectangularBoxOption(node, "box"));
    }

    @Test
    void mergeInputsArePdfsWithOptionalPasswordOrImages() throws IOException {
        File pdf = new File(dir, "a.PDF");
        File image = new File(dir, "b.png");
        assertTrue(pdf.createNewFile() && image.createNewFile());
        // A path followed by ":secret" becomes a PDF input with that password. The upper-case .PDF
        // extension is still read as a PDF. PDF inputs come out on the left side of the result and
        // images, such as b.png, on the right.
        assertEquals("secret", JsonUtils.toMergeInput(pdf + ":secret").fromLeft().get().getPassword());
        assertTrue(JsonUtils.toMergeInput(pdf.getPath()).fromLeft().isPresent());
        assertEquals(image, JsonUtils.toMergeInput(image.getPath()).fromRight().get().getSource());
    }
}
