package org.pelvavex.tasksexecutor.util;

import static java.util.Objects.isNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.sejda.commons.Either;
import org.sejda.conversion.DirectoryOutputAdapter;
import org.sejda.conversion.FileOrDirectoryOutputAdapter;
import org.sejda.conversion.FileOutputAdapter;
import org.sejda.conversion.FileSourceAdapter;
import org.sejda.conversion.PageNumbersListAdapter;
import org.sejda.conversion.PageRangeSetAdapter;
import org.sejda.conversion.PdfFileSourceAdapter;
import org.sejda.model.RectangularBox;
import org.sejda.model.TopLeftRectangularBox;
import org.sejda.model.input.FileSource;
import org.sejda.model.input.PdfFileSource;
import org.sejda.model.parameter.base.AbstractPdfOutputParameters;
import org.sejda.model.parameter.base.MultiplePdfSourceTaskParameters;
import org.sejda.model.parameter.base.SingleOrMultipleOutputTaskParameters;
import org.sejda.model.parameter.base.SingleOutputTaskParameters;
import org.sejda.model.pdf.page.PageRange;

/**
 * Reads task options from the JSON input. Absent and null values give the default; a value that
 * cannot be read fails the task. Page selections, sources and outputs are handed to Sejda's
 * conversion adapters, whose ConversionException carries a message for the user.
 */
public final class JsonUtils {
    private static final String PAGES = "pages";
    private static final String OUTPUT = "output";

    private JsonUtils() {
    }

    public static String stringOption(JsonNode node, String name) {
        return stringOption(node, name, null);
    }

    public static String stringOption(JsonNode node, String name, String defaultValue) {
        // asText gives a number or boolean as its text, so 2 and "2" read the same.
        return option(node, name, defaultValue, Function.identity());
    }

    public static Integer intOption(JsonNode node, String name) {
        return option(node, name, null, Integer::valueOf);
    }

    public static Integer intOption(JsonNode node, String name, int defaultValue) {
        return option(node, name, defaultValue, Integer::valueOf);
    }

    public static long longOption(JsonNode node, String name, long defaultValue) {
        return option(node, name, defaultValue, Long::valueOf);
    }

    public static boolean booleanOption(JsonNode node, String name, boolean defaultValue) {
        return option(node, name, defaultValue, s -> {
            // Boolean.valueOf reads any other text as false, so only "true" or "false", in any
            // case, are accepted; "yes" or "1" fail the task.
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.valueOf(s);
            }
            throw new IllegalArgumentException(s);
        });
    }

    public static <E extends Enum<E>> E enumOption(JsonNode node, String name, Class<E> type) {
        return enumOption(node, name, type, null);
    }

    /**
     * Values are constant names; any other value, numbers included, gives the default, so a field
     * such as "pages" can hold either a predefined set of pages or a page selection.
     */
    public static <E extends Enum<E>> E enumOption(JsonNode node, String name, Class<E> type, E defaultValue) {
        String value = stringOption(node, name);
        try {
            // Enum.valueOf is case sensitive, so "all_pages" gives the default just as a page
            // selection such as "2,4" does.
            return isNull(value) ? defaultValue : Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * @return the page ranges in "pages", such as "1-3,5,8-", or the default when absent
     */
    public static Set<PageRange> pageRangesOption(JsonNode node, Set<PageRange> defaultValue) {
        return Optional.ofNullable(stringOption(node, PAGES)).map(s -> new PageRangeSetAdapter(s).getPageRangeSet())
                .orElse(defaultValue);
    }

    public static Set<PageRange> pageRangesOptionRequired(JsonNode node) {
        return new PageRangeSetAdapter(required(node, PAGES)).getPageRangeSet();
    }

    /**
     * @return the page numbers in "pages", such as "1,4,7"
     */
    public static List<Integer> pagesOption(JsonNode node) {
        return new PageNumbersListAdapter(required(node, PAGES)).getPageNumbers();
    }

    /**
     * @return the box of an object with "bottom", "left", "top" and "right"; top and right must be the greater
     */
    public static RectangularBox rectangularBoxOption(JsonNode node, String name) {
        // The field order puts bottom, left, top, right into c[0..3] in the order newInstance
        // takes them. A missing field fails as, for example, "area.top".
        int[] c = coordinates(node, name, "bottom", "left", "top", "right");
        try {
            // Reversed coordinates make newInstance throw; the catch reports them as an invalid
            // value for the option's name.
            return RectangularBox.newInstance(c[0], c[1], c[2], c[3]);
        } catch (IllegalArgumentException e) {
            throw new TaskExecutionFailure(String.format(I18n.localize("Invalid value for %s"), name), e);
        }
    }

    /**
     * @return the box of an object with "left", "top", "width" and "height", from the top left corner
     */
    public static TopLeftRectangularBox topLeftRectangularBoxOption(JsonNode node, String name) {
        int[] c = coordinates(node, name, "left", "top", "width", "height");
        return new TopLeftRectangularBox(c[0], c[1], c[2], c[3]);
    }

    /**
     * @param value a path, optionally followed by ":" and the password, e.g. "/tmp/a.pdf:secret"
     */
    public static PdfFileSource toPdfSource(String value) {
        return new PdfFileSourceAdapter(value).getPdfFileSource();
    }

    /**
     * @return a PDF source for a ".pdf" path (with an optional password), otherwise an image file source
     */
    public static Either<PdfFileSource, FileSource> toMergeInput(String value) {
        // The ".pdf:" check catches a PDF path followed by a password, such as "a.pdf:secret",
        // which does not end in ".pdf". Any other value, such as "c.png", becomes an image source.
        if (StringUtils.endsWithIgnoreCase(value, ".pdf") || StringUtils.containsIgnoreCase(value, ".pdf:")) {
            return Either.left(toPdfSource(value));
        }
        return Either.right(new FileSourceAdapter(value).getSource());
    }

    public static void enableCompression(AbstractPdfOutputParameters parameters) {
        parameters.setCompress(true);
    }

    /**
     * Adds the sources of the "input" array, whose objects hold a "file" as read by {@link #toPdfSource(String)}.
     */
    public static void withMultiplePdfFileSources(JsonNode root, MultiplePdfSourceTaskParameters parameters) {
        // An absent, non-array or empty "input" fails the task before any source is added.
        JsonNode input = Optional.ofNullable(root.get("input")).filter(JsonNode::isArray).filter(a -> a.size() > 0)
                .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("No valid input file found")));
        // Entries that are not objects are skipped. An object without a non-blank "file" fails the
        // task, and the sources read before it are already added.
        StreamSupport.stream(input.spliterator(), false).filter(JsonNode::isObject)
                .map(i -> Optional.ofNullable(stringOption(i, "file")).filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> new TaskExecutionFailure(I18n.localize("Missing file field"))))
                .map(JsonUtils::toPdfSource).forEach(parameters::addSource);
    }

    /**
     * The "output" is the file to write.
     */
    public static void withSingleTaskOutput(JsonNode root, SingleOutputTaskParameters parameters) {
        parameters.setOutput(new FileOutputAdapter(required(root, OUTPUT)).getFileOutput());
    }

    /**
     * The "output" is an existing directory where the files are written.
     */
    public static void withMultipleTaskOutput(JsonNode root, SingleOrMultipleOutputTaskParameters parameters) {
        parameters.setOutput(new DirectoryOutputAdapter(required(root, OUTPUT)).getPdfFileOrDirectoryOutput());
    }

    /**
     * The "output" is the file written when the task produces one file and is not an existing
     * directory; otherwise it is the directory where the files are written.
     */
    public static void withSingleOrMultipleTaskOutput(JsonNode root, SingleOrMultipleOutputTaskParameters parameters) {
        parameters.setOutput(new FileOrDirectoryOutputAdapter(required(root, OUTPUT)).getOutput());
    }

    private static <T> T option(JsonNode node, String name, T defaultValue, Function<String, T> parser) {
        JsonNode value = node.get(name);
        // Both an absent field and an explicit JSON null give the default.
        if (isNull(value) || value.isNull()) {
            return defaultValue;
        }
        try {
            // An object or array reads as an empty string, which the number parsers reject.
            return parser.apply(value.asText());
        } catch (IllegalArgumentException e) {
            throw new TaskExecutionFailure(String.format(I18n.localize("Invalid value for %s"), name), e);
        }
    }

    private static String required(JsonNode node, String name) {
        // A blank value is reported as missing, the same as an absent one.
        return Optional.ofNullable(stringOption(node, name)).filter(StringUtils::isNotBlank)
                .orElseThrow(() -> missing(name));
    }

    private static int[] coordinates(JsonNode node, String name, String... fields) {
        // A box given as a string or array is reported as missing, not as invalid.
        JsonNode box = Optional.ofNullable(node.get(name)).filter(JsonNode::isObject).orElseThrow(() -> missing(name));
        return Arrays.stream(fields)
                .mapToInt(f -> Optional.ofNullable(intOption(box, f)).orElseThrow(() -> missing(name + "." + f))).toArray();
    }

    private static TaskExecutionFailure missing(String name) {
        // The template is localized before the name is filled in, so the name stays as written in
        // the JSON.
        return new TaskExecutionFailure(String.format(I18n.localize("Missing value for %s"), name));
    }
}
