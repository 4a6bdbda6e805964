/*
 * Launches App in a separate JVM on the current classpath. Each test writes a task JSON into a
 * per-test temporary directory, then reads back the result JSON the program writes to the -o file.
 * Setup creates two test PDFs of 3 and 4 pages. Tests check the result status, the exit code, the
 * produced files and the merged console log.
 */
package org.pelvavex.tasksexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does, in its own process, on task files.
 */
class AppTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JUnit creates and removes this directory around each test, so files of one test never reach
     * another.
     */
    @TempDir
    File dir;
    private File a;
    private File b;
    private File result;
    /**
     * Set by start from the child's exit status; the assert helpers expect 0 on completion and 1
     * on failure.
     */
    private int exitCode;
    /**
     * Standard output and error of the last child, merged, so log checks see messages from either
     * stream.
     */
    private String log;

    @BeforeEach
    void setUp() throws IOException {
        a = TestPdfs.pdf(dir, "a.pdf", 3, false);
        b = TestPdfs.pdf(dir, "b.pdf", 4, true);
        result = new File(dir, "result.json");
    }

    private JsonNode run(String task) throws Exception {
        File in = new File(dir, "task.json");
        // DIR is replaced as plain text, so paths like DIR/a.pdf become absolute paths in the
        // temporary directory.
        Files.writeString(in.toPath(), task.replace("DIR", dir.getAbsolutePath()));
        start("-i", in.getAbsolutePath(), "-o", result.getAbsolutePath());
        return MAPPER.readTree(result);
    }

    private void start(String... args) throws Exception {
        // Uses the test JVM's own java binary and classpath, so the child runs the classes under
        // test; the -D flag reaches the child as a system property.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.pelvavex.tasksexecutor.ignore.ntp.offset=true", "-cp", System.getProperty("java.class.path"),
                App.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }

    private void assertCompleted(JsonNode res, String output) {
        assertEquals("COMPLETED", res.get("status").asText(), res.toString());
        // taskOutput must be the absolute path inside the temporary directory, whether the output
        // is a file or a directory.
        assertEquals(new File(dir, output).getAbsolutePath(), res.get("taskOutput").asText());
        assertEquals(0, exitCode);
    }

    private void assertFailed(JsonNode res, String reason) {
        assertEquals("FAILED", res.get("status").asText());
        // failureReason is compared exactly, so any change to a message's wording breaks these
        // tests.
        assertEquals(reason, res.get("failureReason").asText());
        assertEquals(1, exitCode);
    }

    @Test
    void mergesPdfsAndAnImage() throws Exception {
        File image = new File(dir, "c.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", image);
        JsonNode res = run("{\"type\":\"MERGE\",\"input\":[{\"file\":\"DIR/a.pdf\",\"pages\":\"1-2\"},"
                + "{\"file\":\"DIR/b.pdf\"},{\"file\":\"DIR/c.png\"}],\"output\":\"DIR/merged.pdf\"}");
        assertCompleted(res, "merged.pdf");
        // Pages 1-2 of a.pdf, all 4 pages of b.pdf and 1 page for the image: 2 + 4 + 1 = 7.
        assertEquals(2 + 4 + 1, TestPdfs.pages(new File(dir, "merged.pdf")));
        assertTrue(log.contains("Tasks Executor ver. 1.0.0"), log);
        assertTrue(log.contains("Task progress: 100% done"), log);
    }

    @Test
    void alternateMixesTwoPdfs() throws Exception {
        JsonNode res = run("{\"type\":\"ALTERNATE_MIX\",\"input\":[{\"file\":\"DIR/a.pdf\",\"step\":2},"
                + "{\"file\":\"DIR/b.pdf\",\"reverse\":true}],\"output\":\"DIR/mix.pdf\"}");
        assertCompleted(res, "mix.pdf");
        // All 3 pages of a.pdf and all 4 of b.pdf appear, whatever the step and reverse order: 3 +
        // 4 = 7.
        assertEquals(7, TestPdfs.pages(new File(dir, "mix.pdf")));
    }

    @Test
    void splitsBySize() throws Exception {
        File out = new File(dir, "out");
        out.mkdir();
        // The size is small enough that b.pdf must split into more than one file; only the count
        // is checked.
        JsonNode res = run("{\"type\":\"SPLIT_BY_SIZE\",\"size\":\"1,5\",\"sizeUnit\":\"KB\",\"input\":[{\"file\":\"DIR/b.pdf\"}],"
                + "\"output\":\"DIR/out\"}");
        assertCompleted(res, "out");
        assertTrue(out.list().length > 1);
    }

    @Test
    void splitsByBookmarks() throws Exception {
        File out = new File(dir, "out");
        out.mkdir();
        JsonNode res = run("{\"type\":\"SPLIT_BY_BOOKMARKS\",\"bookmarksLevel\":1,\"input\":[{\"file\":\"DIR/b.pdf\"}],"
                + "\"output\":\"DIR/out\"}");
        assertCompleted(res, "out");
        // At bookmark level 1, b.pdf gives 4 files, each named by its file number and bookmark
        // title.
        assertTrue(new File(out, "3_Chapter 3.pdf").isFile(), Arrays.toString(out.list()));
        assertEquals(4, out.list().length);
        File matching = new File(dir, "matching");
        matching.mkdir();
        res = run("{\"type\":\"SPLIT_BY_BOOKMARKS\",\"bookmarksLevel\":1,\"bookmarksExpression\":\"(.*)ter [34](.*)\","
                + "\"input\":[{\"file\":\"DIR/b.pdf\"}],\"output\":\"DIR/matching\"}");
        assertCompleted(res, "matching");
        assertTrue(new File(matching, "2_Chapter 3.pdf").isFile(), Arrays.toString(matching.list()));
        assertTrue(new File(matching, "3_Chapter 4.pdf").isFile(), Arrays.toString(matching.list()));
    }

    @Test
    void licensedTaskNeedsAValidKeyAndToken() throws Exception {
        String rotate = "{\"type\":\"ROTATE\",%s\"pages\":\"ALL_PAGES\",\"degrees\":90,\"input\":[{\"file\":\"DIR/a.pdf\"}],"
                + "\"output\":\"DIR/rotated.pdf\"}";
        // First with no key or token, then with a key and token that do not validate; both must
        // fail the same way.
        for (String license : List.of("", "\"key\":\"ABC\",\"token\":\"bm90IGEgdG9rZW4gYXQgYWxs\",")) {
            JsonNode res = run(String.format(rotate, license));
            assertFailed(res, "Your license key seems to be invalid");
            assertTrue(res.get("upgradeRequired").asBoolean());
            // The licence check fails before any output is written.
            assertFalse(new File(dir, "rotated.pdf").exists());
        }
    }

    @Test
    void failureReasonInTheTaskLocale() throws Exception {
        // The task's locale field selects the language of the failure reason.
        JsonNode res = run("{\"type\":\"ROTATE\",\"locale\":\"it\",\"pages\":\"ALL_PAGES\",\"degrees\":90,"
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/rotated.pdf\"}");
        assertFailed(res, "La tua chiave di licenza sembra non valida");
        assertFalse(log.contains("Unable to load locale"), log);
    }

    @Test
    void inputErrors() throws Exception {
        assertFailed(run("{\"type\":\"UNKNOWN\"}"), "Unknown task type");
        assertFailed(run("{\"type\":\"ALTERNATE_MIX\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/mix.pdf\"}"),
                "AltrenateMix requires at least 2 PDF files");
        // Calls start directly, since there is no task to write; a result must still be written,
        // naming the missing file by its name only.
        start("-i", new File(dir, "missing.json").getAbsolutePath(), "-o", result.getAbsolutePath());
        assertFailed(MAPPER.readTree(result), "Cannot read task input parameters file: missing.json");
    }

    @Test
    void missingOutputArgument() throws Exception {
        // Without -o the argument parser rejects the call, so no result file is written and the
        // reason appears only in the log.
        start("-i", a.getAbsolutePath());
        assertEquals(1, exitCode);
        assertTrue(log.contains("The following option is required: [-o]"), log);
        assertFalse(result.exists());
    }
}
