/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import java.io.File;

import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.DecryptParameters;

/**
 * Writes each input, opened with its password, without encryption.
 */
public class DecryptTask extends EachSourceTask<DecryptParameters> {

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile, DecryptParameters parameters)
            throws TaskException {
        save(document, tmpFile, parameters);
    }
}
