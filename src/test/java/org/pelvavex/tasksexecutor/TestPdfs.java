/*
 * Builds small test PDFs with one line of Helvetica text on each page, and optionally one outline
 * entry per page. It reads them back by parsing the file, to get the trimmed text of one page or
 * the page count. Each reader opens and closes its own document, so callers pass only files.
 */
package org.pelvavex.tasksexecutor;

import java.io.File;
import java.io.IOException;

import org.sejda.sambox.input.PDFParser;
import org.sejda.sambox.pdmodel.PDDocument;
import org.sejda.sambox.pdmodel.PDPage;
import org.sejda.sambox.pdmodel.PDPageContentStream;
import org.sejda.sambox.pdmodel.font.PDType1Font;
import org.sejda.sambox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.sejda.sambox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.sejda.sambox.text.PDFTextStripper;

/**
 * Makes and reads the PDF files the tests work on.
 */
final class TestPdfs {

    private TestPdfs() {
    }

    /**
     * Writes a PDF whose page i shows "name page i"; with bookmarks, each page has one named "Chapter i".
     */
    static File pdf(File dir, String name, int pages, boolean bookmarks) throws IOException {
        // Page labels are 1-based: name "a.pdf" with pages 2 gives the texts "a.pdf page 1" and
        // "a.pdf page 2".
        String[] texts = new String[pages];
        for (int i = 0; i < pages; i++) {
            texts[i] = name + " page " + (i + 1);
        }
        return pdf(dir, name, bookmarks, texts);
    }

    /**
     * Writes a PDF whose pages show the texts, at 50 points from the left and 92 from the top.
     */
    static File pdf(File dir, String name, boolean bookmarks, String... texts) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 1; i <= texts.length; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    // The offset is measured from the bottom-left corner. The javadoc's 92 points
                    // from the top assumes a page 792 points high, since 792 - 700 = 92.
                    content.newLineAtOffset(50, 700);
                    content.showText(texts[i - 1]);
                    content.endText();
                }
                // Outline items are built for every page even without bookmarks. They are attached
                // to the catalog only when bookmarks is true.
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + i);
                item.setDestination(page);
                outline.addLast(item);
            }
            if (bookmarks) {
                doc.getDocumentCatalog().setDocumentOutline(outline);
            }
            doc.writeTo(file);
        }
        return file;
    }

    static PDDocument open(File file) throws IOException {
        return PDFParser.parse(org.sejda.io.SeekableSources.seekableSourceFrom(file));
    }

    static String text(File file, int page) throws IOException {
        try (PDDocument doc = open(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Setting the start and end page to the same value makes the stripper read only that
            // 1-based page. The trim then drops surrounding whitespace such as the trailing line
            // separator.
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            return stripper.getText(doc).trim();
        }
    }

    static int pages(File file) throws IOException {
        try (PDDocument doc = open(file)) {
            return doc.getNumberOfPages();
        }
    }
}
