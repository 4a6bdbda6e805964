/*
 * Runs licensed task types in the test JVM. The task JSON, with DIR replaced, goes through
 * DefaultTaskParametersProvider and then TaskExecutionController with a default Sejda execution
 * service. A listener on the global notification context copies any failure cause into the
 * TaskResult. A run counts as a success when the result is still PROCESSING afterwards. Tests then
 * inspect the files written under out: names, page counts, rotations, crop boxes, encryption, text
 * and content-stream operators.
 */
package org.pelvavex.tasksexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelvavex.tasksexecutor.exception.TaskExecutionFailure;
import org.pelvavex.tasksexecutor.model.TaskResult;
import org.pelvavex.tasksexecutor.model.TaskStatus;
import org.pelvavex.tasksexecutor.parameter.DefaultTaskParametersProvider;
import org.sejda.core.notification.context.GlobalNotificationContext;
import org.sejda.core.service.DefaultTaskExecutionService;
import org.sejda.io.SeekableSources;
import org.sejda.model.notification.event.TaskExecutionFailedEvent;
import org.sejda.sambox.contentstream.operator.Operator;
import org.sejda.sambox.cos.COSName;
import org.sejda.sambox.input.ContentStreamParser;
import org.sejda.sambox.input.PDFParser;
import org.sejda.sambox.pdmodel.PDDocument;
import org.sejda.sambox.pdmodel.PDPage;
import org.sejda.sambox.pdmodel.PDPageContentStream.AppendMode;
import org.sejda.sambox.pdmodel.PDPageContentStream;
import org.sejda.sambox.pdmodel.common.PDRectangle;
import org.sejda.sambox.pdmodel.encryption.AccessPermission;
import org.sejda.sambox.pdmodel.font.PDType1Font;
import org.sejda.sambox.pdmodel.graphics.image.LosslessFactory;
import org.sejda.sambox.pdmodel.graphics.image.PDImageXObject;

/**
 * The jobs that need a licence, run behind its check: the parameters provider and the execution
 * controller called as App calls them.
 */
class LicensedJobsTest {

    @TempDir
    File dir;
    /**
     * Created before each test; directory outputs point here, and single-file outputs are placed
     * inside it.
     */
    private File out;
    /**
     * Replaced on each execute; the listener reads this field when an event fires, so it always
     * writes into the latest result.
     */
    private TaskResult result;

    @BeforeEach
    void setUp() throws IOException {
        // a.pdf has 5 pages; the page counts below are derived from that.
        TestPdfs.pdf(dir, "a.pdf", 5, false);
        out = new File(dir, "out");
        out.mkdir();
    }

    @AfterEach
    void clearListeners() {
        // The context is global and a listener is added on every execute, so without clearing, old
        // listeners would keep firing in later tests.
        GlobalNotificationContext.getContext().clearListeners();
    }

    private void execute(String task) throws IOException {
        result = new TaskResult();
        // Registered before execution, so a failure event raised during the run reaches this
        // result.
        GlobalNotificationContext.getContext().addListener(TaskExecutionFailedEvent.class,
                event -> result.fail(event.getFailingCause()));
        new TaskExecutionController(new DefaultTaskExecutionService()).execute(
                new DefaultTaskParametersProvider().provide(new ObjectMapper().readTree(task.replace("DIR", dir.getAbsolutePath()))),
                result);
        // Status stays PROCESSING unless the listener recorded a failure; the failure reason
        // serves as the assertion message.
        assertEquals(TaskStatus.PROCESSING, result.getStatus(), result.getFailureReason());
    }

    private void executeFailing(String task, String reason) throws IOException {
        // A failing task shows up as the PROCESSING assertion in execute failing, so
        // AssertionError is expected; the recorded reason is then compared.
        assertThrows(AssertionError.class, () -> execute(task));
        assertEquals(reason, result.getFailureReason());
    }

    /**
     * Page counts of the named files in out, in argument order, so one list assertion checks every
     * file.
     */
    private List<Integer> pages(String... names) throws IOException {
        List<Integer> pages = new ArrayList<>();
        for (String name : names) {
            pages.add(TestPdfs.pages(new File(out, name)));
        }
        return pages;
    }

    /**
     * Sorted names of every file in out, so tests can also catch extra files; Set equality ignores
     * the set type.
     */
    private Set<String> outputs() {
        return new TreeSet<>(Arrays.asList(out.list()));
    }

    @Test
    void splits() throws IOException {
        // Splitting 5 pages every 2 pages starts files at pages 1, 3 and 5, hence the names.
        execute("{\"type\":\"SPLIT\",\"step\":2,\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(Set.of("1_a.pdf", "3_a.pdf", "5_a.pdf"), outputs());
        // ODD_PAGES splits after pages 1, 3 and 5, giving files of 1, 2 and 2 pages named by the
        // pattern.
        execute("{\"type\":\"SPLIT\",\"pages\":\"ODD_PAGES\",\"outputFilenamePattern\":\"odd_[FILENUMBER]\","
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(1, 2, 2), pages("odd_1.pdf", "odd_2.pdf", "odd_3.pdf"));
        // A page list splits after pages 2 and 4, giving pages 1-2, 3-4 and 5.
        execute("{\"type\":\"SPLIT\",\"pages\":\"2,4\",\"outputFilenamePattern\":\"at_[FILENUMBER]\","
                + "\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(2, 2, 1), pages("at_1.pdf", "at_2.pdf", "at_3.pdf"));
    }

    @Test
    void extractsAndDeletesPages() throws IOException {
        execute("{\"type\":\"EXTRACT_PAGES\",\"pages\":\"2-3\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out/x.pdf\"}");
        assertEquals(2, TestPdfs.pages(new File(out, "x.pdf")));
        // Deleting pages 1 and 5 of 5 leaves 3.
        execute("{\"type\":\"DELETE_PAGES\",\"pages\":\"1,5\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out/d.pdf\"}");
        assertEquals(3, TestPdfs.pages(new File(out, "d.pdf")));
    }

    @Test
    void rotates() throws IOException {
        // Each entry rotates only its own pages: page 2 to 90, pages 4 and 5 to 180, while pages 1
        // and 3 keep 0.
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
        // Each converted PDF is stored under a name taken from its origin. The URL gives host,
        // path and query joined by underscores without the www prefix; a local path gives its base
        // name. The task's warnings are copied into the result.
        execute("{\"type\":\"HTML_TO_PDF\",\"input\":[{\"origin\":\"https://www.example.com/docs?id=1\",\"converted\":\"DIR/r1.pdf\"},"
                + "{\"origin\":\"/home/user/page.html\",\"converted\":\"DIR/r2.pdf\"}],\"warnings\":[\"Missing image\"],"
                + "\"output\":\"DIR/out\"}");
        assertEquals(List.of(1, 2), pages("example_com_docs_id_1.pdf", "page.pdf"));
        assertEquals(2, outputs().size());
        assertEquals(Set.of("Missing image"), result.getWarnings());
    }

    @Test
    void encryptsAndDecrypts() throws IOException {
        TestPdfs.pdf(dir, "b.pdf", 2, false);
        // Encrypts both inputs with AES-256 and a user and an owner password, allowing only
        // printing and form filling; outputs get the encrypted_ prefix.
        execute("{\"type\":\"ENCRYPT\",\"encryptionAlgorithm\":\"AES_256\",\"userPassword\":\"user\",\"ownerPassword\":\"owner\","
                + "\"permissions\":[\"PRINT\",\"FILL_FORMS\"],\"input\":[{\"file\":\"DIR/a.pdf\"},{\"file\":\"DIR/b.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(Set.of("encrypted_a.pdf", "encrypted_b.pdf"), outputs());
        // Without a password, the encrypted file cannot be opened.
        assertThrows(IOException.class, () -> TestPdfs.open(new File(out, "encrypted_a.pdf")));
        // With the user password, printing and form filling are allowed, while modifying,
        // extracting and assembling are denied.
        try (PDDocument doc = PDFParser.parse(SeekableSources.seekableSourceFrom(new File(out, "encrypted_b.pdf")), "user")) {
            AccessPermission permission = doc.getCurrentAccessPermission();
            assertTrue(doc.isEncrypted() && permission.canPrint() && permission.canFillInForm());
            assertTrue(!permission.canModify() && !permission.canExtractContent() && !permission.canAssembleDocument());
        }
        // A wrong password after the colon fails the task, and the reason names the file.
        executeFailing("{\"type\":\"DECRYPT\",\"input\":[{\"file\":\"DIR/out/encrypted_a.pdf:wrong\"}],\"output\":\"DIR\"}",
                "Invalid password for encrypted_a.pdf");
        // One file is opened with the user password and the other with the owner password; both
        // decrypt fully, to 5 and 2 pages.
        execute("{\"type\":\"DECRYPT\",\"input\":[{\"file\":\"DIR/out/encrypted_a.pdf:user\"},"
                + "{\"file\":\"DIR/out/encrypted_b.pdf:owner\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(5, 2), pages("decrypted_encrypted_a.pdf", "decrypted_encrypted_b.pdf"));
        // An unknown permission name, here lowercase, throws out of execute with a message naming
        // the value.
        RuntimeException e = assertThrows(RuntimeException.class, () -> execute("{\"type\":\"ENCRYPT\",\"permissions\":[\"print\"]}"));
        assertEquals("Unknown value print for permission", e.getMessage());
    }

    @Test
    void repairs() throws IOException {
        File broken = TestPdfs.pdf(dir, "broken.pdf", 3, false);
        String content = Files.readString(broken.toPath(), StandardCharsets.ISO_8859_1);
        // A bogus startxref offset leaves the cross-reference unreadable, so the pages must be
        // recovered by repair.
        Files.writeString(broken.toPath(), content.replaceFirst("startxref\\s+\\d+", "startxref\n999999"), StandardCharsets.ISO_8859_1);
        // A catalog with no pages: repair finds nothing to recover and fails with that reason.
        Files.writeString(new File(dir, "empty.pdf").toPath(), "%PDF-1.7\n1 0 obj\n<< /Type /Catalog >>\nendobj\n%%EOF\n");
        execute("{\"type\":\"REPAIR\",\"input\":[{\"file\":\"DIR/a.pdf\"},{\"file\":\"DIR/broken.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(List.of(5, 3), pages("repaired_a.pdf", "repaired_broken.pdf"));
        executeFailing("{\"type\":\"REPAIR\",\"input\":[{\"file\":\"DIR/empty.pdf\"}],\"output\":\"DIR/out\"}",
                "Unable to recover any page");
    }

    @Test
    void extractsText() throws IOException {
        TestPdfs.pdf(dir, "b.pdf", 2, false);
        // Each input gives a .txt named after it, holding the text of every page.
        execute("{\"type\":\"EXTRACT_TEXT\",\"input\":[{\"file\":\"DIR/a.pdf\"},{\"file\":\"DIR/b.pdf\"}],\"output\":\"DIR/out\"}");
        assertEquals(Set.of("a.txt", "b.txt"), outputs());
        String text = Files.readString(new File(out, "b.txt").toPath());
        assertTrue(text.contains("b.pdf page 1") && text.contains("b.pdf page 2"), text);
    }

    @Test
    void crops() throws IOException {
        TestPdfs.pdf(dir, "b.pdf", 2, false);
        // pageAreas keys are page numbers, so pages 1 and 3 get boxes and page 2 keeps its crop
        // box. Bottom 10, left 20, top 300, right 400 becomes x 20, y 10, width 380, height 290.
        execute("{\"type\":\"CROP\",\"pageAreas\":{\"1\":{\"bottom\":10,\"left\":20,\"top\":300,\"right\":400},"
                + "\"3\":{\"bottom\":0,\"left\":0,\"top\":100,\"right\":100}},"
                + "\"input\":[{\"file\":\"DIR/a.pdf\"},{\"file\":\"DIR/b.pdf\"}],\"output\":\"DIR/out\"}");
        try (PDDocument doc = TestPdfs.open(new File(out, "cropped_a.pdf"))) {
            assertEquals(List.of(new PDRectangle(20, 10, 380, 290), PDRectangle.LETTER, new PDRectangle(0, 0, 100, 100)),
                    List.of(doc.getPage(0).getCropBox(), doc.getPage(1).getCropBox(), doc.getPage(2).getCropBox()));
        }
        // area without pageAreas crops every page with the same box into one output file.
        execute("{\"type\":\"CROP\",\"area\":{\"bottom\":10,\"left\":20,\"top\":300,\"right\":400},"
                + "\"input\":[{\"file\":\"DIR/b.pdf\"}],\"output\":\"DIR/out/all.pdf\"}");
        try (PDDocument doc = TestPdfs.open(new File(out, "all.pdf"))) {
            assertEquals(doc.getPage(0).getCropBox(), doc.getPage(1).getCropBox());
            assertEquals(new PDRectangle(20, 10, 380, 290), doc.getPage(1).getCropBox());
        }
        // With neither area nor pageAreas, TaskExecutionFailure is thrown straight out of execute
        // instead of arriving through the listener.
        assertEquals("No pages to crop", assertThrows(TaskExecutionFailure.class,
                () -> execute("{\"type\":\"CROP\",\"input\":[{\"file\":\"DIR/a.pdf\"}],\"output\":\"DIR/out\"}")).getMessage());
    }

    @Test
    void combinesAndReorders() throws IOException {
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", new File(dir, "c.png"));
        TestPdfs.pdf(dir, "b.pdf", 2, false);
        // Files are indexed from 0 (a, b, image), and each entry is file:page with an optional
        // rotation. The output has four pages: b page 2, a page 3 at 90, the image at 180 and a
        // page 1; the entries 3:1 and 1 add no page.
        execute("{\"type\":\"COMBINE_REORDER\",\"files\":[\"DIR/a.pdf\",\"DIR/b.pdf\",\"DIR/c.png\"],"
                + "\"filePages\":[\"1:2\",\"0:3:90\",\"3:1\",\"1\",\"2:1:180\",\"0:1\"],\"output\":\"DIR/out/c.pdf\"}");
        File combined = new File(out, "c.pdf");
        // The image page has no text, hence the empty string.
        assertEquals(List.of("b.pdf page 2", "a.pdf page 3", "", "a.pdf page 1"), List.of(TestPdfs.text(combined, 1),
                TestPdfs.text(combined, 2), TestPdfs.text(combined, 3), TestPdfs.text(combined, 4)));
        try (PDDocument doc = TestPdfs.open(combined)) {
            assertEquals(List.of(0, 90, 180, 0), List.of(doc.getPage(0).getRotation(), doc.getPage(1).getRotation(),
                    doc.getPage(2).getRotation(), doc.getPage(3).getRotation()));
        }
    }

    @Test
    void splitsByText() throws IOException {
        // Each page holds one of these texts inside the area read below. A page whose text does
        // not start with Invoice, such as Note, joins the group before it.
        TestPdfs.pdf(dir, "i.pdf", false, "Invoice 1", "Invoice 1", "Invoice 2", "Note", "Invoice 3");
        TestPdfs.pdf(dir, "j.pdf", false, "Invoice 4", "Invoice 4");
        execute("{\"type\":\"SPLIT_BY_TEXT\",\"area\":{\"left\":40,\"top\":75,\"width\":300,\"height\":25},"
                + "\"startsWith\":\"Invoice\",\"outputFilenamePattern\":\"[TEXT]\","
                + "\"input\":[{\"file\":\"DIR/i.pdf\"},{\"file\":\"DIR/j.pdf\"}],\"output\":\"DIR/out\"}");
        // Invoice 1 twice, Invoice 2 plus the Note page, Invoice 3 alone, and both pages of j.pdf,
        // each named by [TEXT].
        assertEquals(List.of(2, 2, 1, 2), pages("Invoice 1.pdf", "Invoice 2.pdf", "Invoice 3.pdf", "Invoice 4.pdf"));
        assertEquals(4, outputs().size());
    }

    @Test
    void convertsToGrayscale() throws IOException {
        TestPdfs.pdf(dir, "b.pdf", 1, false);
        for (String name : List.of("a.pdf", "b.pdf")) {
            try (PDDocument doc = TestPdfs.open(new File(dir, name))) {
                PDPage page = doc.getPage(0);
                // Appends an RGB fill, a CMYK stroke, colored text and an image to page 1 of each
                // file, so every kind of color operator is present.
                try (PDPageContentStream content = new PDPageContentStream(doc, page, AppendMode.APPEND, false)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    // Four components select CMYK, written as the K operator; the three-component
                    // fills write rg.
                    content.setStrokingColor(0f, 1f, 0f, 0f);
                    content.addRect(10, 10, 50, 50);
                    content.stroke();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.setNonStrokingColor(0f, 0f, 1f);
                    content.showText("blue");
                    content.endText();
                    content.drawImage(LosslessFactory.createFromImage(new java.awt.image.BufferedImage(4, 4, 1)), 100, 100);
                }
                doc.writeTo(new File(dir, "color_" + name));
            }
        }
        execute("{\"type\":\"GRAYSCALE\",\"contentConversion\":\"black\",\"input\":[{\"file\":\"DIR/color_a.pdf\"},"
                + "{\"file\":\"DIR/color_b.pdf\"}],\"output\":\"DIR/out\"}");
        for (String name : List.of("grayscale_color_a.pdf", "grayscale_color_b.pdf")) {
            try (PDDocument doc = TestPdfs.open(new File(out, name))) {
                PDPage page = doc.getPage(0);
                // Collects the operator names in page 1's content stream to check that the colors
                // were rewritten.
                List<String> operators = new ContentStreamParser(page).tokens().stream().filter(t -> t instanceof Operator)
                        .map(t -> ((Operator) t).getName()).collect(Collectors.toList());
                // The gray operators g and G and the image draw Do must remain, while RGB rg and
                // CMYK K must be gone.
                assertTrue(operators.containsAll(List.of("g", "G", "Do")) && !operators.contains("rg")
                        && !operators.contains("K"), operators.toString());
                // Every image on the page must now use DeviceGray.
                for (COSName image : page.getResources().getXObjectNames()) {
                    assertEquals("DeviceGray",
                            ((PDImageXObject) page.getResources().getXObject(image)).getColorSpace().getName());
                }
            }
        }
    }
}
