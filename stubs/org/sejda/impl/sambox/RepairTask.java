/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import static org.sejda.core.notification.dsl.ApplicationEventsNotifier.notifyEvent;

import java.io.File;

import org.sejda.commons.util.IOUtils;
import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.exception.TaskException;
import org.sejda.model.exception.TaskWrongPasswordException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.RepairParameters;
import org.sejda.sambox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads each input with SAMBox's parser, which rebuilds a broken cross reference by scanning the
 * file, and writes the pages it can read to a new document.
 */
public class RepairTask extends EachSourceTask<RepairParameters> {
    private static final Logger LOG = LoggerFactory.getLogger(RepairTask.class);

    @Override
    protected PDDocumentHandler open(PdfSource<?> source) throws TaskException {
        try {
            return super.open(source);
        } catch (TaskWrongPasswordException e) {
            throw e;
        } catch (TaskException | RuntimeException e) {
            throw noPageRecovered(source, e);
        }
    }

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile, RepairParameters parameters)
            throws TaskException {
        PDDocumentHandler repaired = new PDDocumentHandler();
        try {
            repaired.initialiseBasedOn(document.getUnderlyingPDDocument());
            int pages = 0;
            try {
                for (PDPage page : document.getPages()) {
                    try {
                        repaired.importPage(page);
                        pages++;
                    } catch (RuntimeException e) {
                        notifyEvent(executionContext().notifiableTaskMetadata())
                                .taskWarning(String.format("A page of %s could not be recovered", source.getName()), e);
                    }
                }
            } catch (RuntimeException e) {
                LOG.warn("Unable to read the pages of " + source.getName(), e);
            }
            if (pages == 0) {
                throw noPageRecovered(source, null);
            }
            save(repaired, tmpFile, parameters);
        } finally {
            IOUtils.closeQuietly(repaired);
        }
    }

    private static TaskException noPageRecovered(PdfSource<?> source, Exception cause) {
        return new TaskException("Unable to repair and recover any page from " + source.getName(), cause);
    }
}
