/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.ExtractTextParameters;
import org.sejda.sambox.text.PDFTextStripper;

/**
 * Writes the text of each input to a UTF-8 text file.
 */
public class ExtractTextTask extends EachSourceTask<ExtractTextParameters> {

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile,
            ExtractTextParameters parameters) throws TaskException {
        try {
            String text = new PDFTextStripper().getText(document.getUnderlyingPDDocument());
            if (StringUtils.isBlank(text)) {
                throw new TaskException("No text could be extracted from " + source.getName());
            }
            Files.writeString(tmpFile.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new TaskException("Could not extract PDF contents of " + source.getName(), e);
        }
    }

    @Override
    protected String extension() {
        return "txt";
    }
}
