package org.pelvavex.tasksexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelvavex.tasksexecutor.model.TaskResult;
import org.pelvavex.tasksexecutor.model.TaskStatus;
import org.pelvavex.tasksexecutor.parameter.DefaultTaskParametersProvider;
import org.sejda.core.notification.context.GlobalNotificationContext;
import org.sejda.core.service.DefaultTaskExecutionService;
import org.sejda.sambox.pdmodel.PDDocument;

/**
 * The jobs that need a licence, run behind its check: the parameters provider and the execution
 * controller called as App calls them.
 */
class LicensedJobsTest {

    @TempDir
    File dir;
    private File out;
    private TaskResult result;

    @BeforeEach
    void setUp() throws IOException {
        TestPdfs.pdf(dir, "a.pdf", 5, false);
        out = new File(dir, "out");
        out.mkdir();
    }

    @AfterEach
    void clearListeners() {
        GlobalNotificationContext.getContext().clearListeners();
    }

    private void execute(String task) throws IOException {
        result = new TaskResult();
        new TaskExecutionController(new DefaultTaskExecutionService()).execute(
                new DefaultTaskParametersProvider().provide(new ObjectMapper().readTree(task.replace("DIR", dir.getAbsolutePath()))),
                result);
        assertEquals(TaskStatus.PROCESSING, result.getStatus());
    }

    private List<Integer> pages(String... names) throws IOException {
        List<Integer> pages = new ArrayList<>();
        for (String name : names) {
            pages.add(TestPdfs.pages(new File(out, name)));
        }
        return pages;
    }

    private Set<String> outputs() {
        return new TreeSet<>(Arrays.asList(out.list()));
    }

    @Test
    void splits() throws IOException {
        execute("{\"type\":\"SPLIT\",\"step\":2,\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(Set.of("1_a.pdf", "3_a.pdf", "5_a.pdf"), outputs());
        execute("{\"type\":\"SPLIT\",\"pages\":\"ODD_PAGES\",\"outputFilenamePattern\":\"odd_[FILENUMBER]\","
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(1, 2, 2), pages("odd_1.pdf", "odd_2.pdf", "odd_3.pdf"));
        execute("{\"type\":\"SPLIT\",\"pages\":\"2,4\",\"outputFilenamePattern\":\"at_[FILENUMBER]\","
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(2, 2, 1), pages("at_1.pdf", "at_2.pdf", "at_3.pdf"));
    }

    @Test
    void extractsAndDeletesPages() throws IOException {
        execute("{\"type\":\"EXTRACT_PAGES\",\"pages\":\"2-3\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out/x.pdf\"}");
        assertEquals(2, TestPdfs.pages(new File(out, "x.pdf")));
        execute("{\"type\":\"DELETE_PAGES\",\"pages\":\"1,5\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out/d.pdf\"}");
        assertEquals(3, TestPdfs.pages(new File(out, "d.pdf")));
    }

    @Test
    void rotates() throws IOException {
        execute("{\"type\":\"ROTATE\",\"rotations\":[{\"pages\":\"2\",\"degrees\":90},{\"pages\":\"4-5\",\"degrees\":180}],"
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        try (PDDocument doc = TestPdfs.open(new File(out, "rotated_a.pdf"))) {
            assertEquals(List.of(0, 90, 0, 180, 180),
                    List.of(doc.getPage(0).getRotation(), doc.getPage(1).getRotation(), doc.getPage(2).getRotation(),
                            doc.getPage(3).getRotation(), doc.getPage(4).getRotation()));
        }
    }

    @Test
    void storesRenderedHtml() throws IOException {
        TestPdfs.pdf(dir, "r1.pdf", 1, false);
        TestPdfs.pdf(dir, "r2.pdf", 2, false);
        execute("{\"type\":\"HTML_TO_PDF\",\"input\":[{\"origin\":\"https://www.example.com/docs?id=1\",\"converted\":\"DIR/r1.pdf\"},"
                + "{\"origin\":\"/home/user/page.html\",\"converted\":\"DIR/r2.pdf\"}],\"warnings\":[\"Missing image\"],"
                + "\"output\":\"DIR/out\"}");
        assertEquals(List.of(1, 2), pages("example_com_docs_id_1.pdf", "page.pdf"));
        assertEquals(2, outputs().size());
        assertEquals(Set.of("Missing image"), result.getWarnings());
    }
}
