/*
 * Stand-in for a part of Sejda that no registry serves (see README, stubs/): the common loop of
 * its tasks that write one output for each input PDF, on the served sejda-sambox components.
 */
package org.sejda.impl.sambox;

import static org.sejda.core.notification.dsl.ApplicationEventsNotifier.notifyEvent;
import static org.sejda.core.support.io.model.FileOutput.file;
import static org.sejda.core.support.prefix.NameGenerator.nameGenerator;
import static org.sejda.core.support.prefix.model.NameGenerationRequest.nameRequest;

import java.io.File;

import org.sejda.commons.util.IOUtils;
import org.sejda.core.support.io.MultipleOutputWriter;
import org.sejda.core.support.io.OutputWriters;
import org.sejda.impl.sambox.component.DefaultPdfSourceOpener;
import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.base.AbstractPdfOutputParameters;
import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;
import org.sejda.model.task.BaseTask;
import org.sejda.model.task.TaskExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens each source in turn, has the subclass write its output to a temporary file and names it
 * with the output prefix; the files reach the output once all sources are done.
 */
public abstract class EachSourceTask<T extends MultiplePdfSourceMultipleOutputParameters> extends BaseTask<T> {
    private static final Logger LOG = LoggerFactory.getLogger(EachSourceTask.class);

    private final DefaultPdfSourceOpener documentLoader = new DefaultPdfSourceOpener();
    private MultipleOutputWriter outputWriter;

    @Override
    public void before(T parameters, TaskExecutionContext executionContext) throws TaskException {
        super.before(parameters, executionContext);
        outputWriter = OutputWriters.newMultipleOutputWriter(parameters.getExistingOutputPolicy(), executionContext);
    }

    @Override
    public void execute(T parameters) throws TaskException {
        int totalSteps = parameters.getSourceList().size();
        for (PdfSource<?> source : parameters.getSourceList()) {
            executionContext().assertTaskNotCancelled();
            int fileNumber = executionContext().incrementAndGetOutputDocumentsCounter();
            LOG.debug("Opening {}", source);
            executionContext().notifiableTaskMetadata().setCurrentSource(source);
            File tmpFile = org.sejda.core.support.io.IOUtils.createTemporaryBuffer(parameters.getOutput());
            PDDocumentHandler document = open(source);
            try {
                write(document, source, tmpFile, parameters);
            } finally {
                IOUtils.closeQuietly(document);
            }
            String outName = nameGenerator(parameters.getOutputPrefix())
                    .generate(nameRequest(extension()).originalName(source.getName()).fileNumber(fileNumber));
            outputWriter.addOutput(file(tmpFile).name(outName));
            executionContext().notifiableTaskMetadata().clearCurrentSource();
            notifyEvent(executionContext().notifiableTaskMetadata()).stepsCompleted(fileNumber).outOf(totalSteps);
        }
        parameters.getOutput().accept(outputWriter);
        LOG.debug("Documents written to {}", parameters.getOutput());
    }

    protected PDDocumentHandler open(PdfSource<?> source) throws TaskException {
        return source.open(documentLoader);
    }

    /**
     * Writes the output of the opened source to the temporary file
     */
    protected abstract void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile, T parameters)
            throws TaskException;

    protected String extension() {
        return "pdf";
    }

    /**
     * Prepares the document with the creator, version and compression of the parameters, for saving.
     */
    static void prepare(PDDocumentHandler document, AbstractPdfOutputParameters parameters) {
        document.setCreatorOnPDDocument();
        document.setVersionOnPDDocument(parameters.getVersion());
        document.setCompress(parameters.isCompress());
    }

    /**
     * Prepares the document and saves it to the temporary file, with no password.
     */
    protected static void save(PDDocumentHandler document, File tmpFile,
            MultiplePdfSourceMultipleOutputParameters parameters) throws TaskException {
        prepare(document, parameters);
        document.savePDDocument(tmpFile, parameters.getOutput().getEncryptionAtRestPolicy());
    }

    @Override
    public void after() {
        // nothing is kept open between sources
    }
}
