/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import static java.util.Objects.nonNull;
import static org.sejda.core.notification.dsl.ApplicationEventsNotifier.notifyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sejda.commons.util.IOUtils;
import org.sejda.core.support.io.OutputWriters;
import org.sejda.core.support.io.SingleOutputWriter;
import org.sejda.impl.sambox.component.DefaultPdfSourceOpener;
import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.impl.sambox.component.image.ImagesToPdfDocumentConverter;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.FileIndexAndPage;
import org.sejda.model.input.ImageMergeInput;
import org.sejda.model.input.MergeInput;
import org.sejda.model.input.PdfMergeInput;
import org.sejda.model.parameter.CombineReorderParameters;
import org.sejda.model.rotation.Rotation;
import org.sejda.model.task.BaseTask;
import org.sejda.model.task.TaskExecutionContext;
import org.sejda.sambox.pdmodel.PDPage;

/**
 * Writes one document of the listed pages, in their order, each taken from the input at its index
 * (an image is a one-page input) and rotated where a rotation is given.
 */
public class CombineReorderTask extends BaseTask<CombineReorderParameters> {

    private SingleOutputWriter outputWriter;

    @Override
    public void before(CombineReorderParameters parameters, TaskExecutionContext executionContext)
            throws TaskException {
        super.before(parameters, executionContext);
        outputWriter = OutputWriters.newSingleOutputWriter(parameters.getExistingOutputPolicy(), executionContext);
    }

    @Override
    public void execute(CombineReorderParameters parameters) throws TaskException {
        List<PDDocumentHandler> documents = new ArrayList<>();
        PDDocumentHandler destination = new PDDocumentHandler();
        try {
            for (MergeInput input : parameters.getInputList()) {
                executionContext().assertTaskNotCancelled();
                if (input instanceof PdfMergeInput) {
                    documents.add(((PdfMergeInput) input).getSource().open(new DefaultPdfSourceOpener()));
                } else {
                    documents.add(new ImagesToPdfDocumentConverter().addPage(((ImageMergeInput) input).getSource()));
                }
            }
            int step = 0;
            for (FileIndexAndPage item : parameters.getPages()) {
                PDPage page = destination.importPage(documents.get(item.getFileIndex()).getPage(item.getPage()));
                if (nonNull(item.getRotation())) {
                    page.setRotation(Rotation.getRotation(page.getRotation()).addRotation(item.getRotation()).getDegrees());
                }
                notifyEvent(executionContext().notifiableTaskMetadata()).stepsCompleted(++step)
                        .outOf(parameters.getPages().size());
            }
            File tmpFile = org.sejda.core.support.io.IOUtils.createTemporaryBuffer(parameters.getOutput());
            outputWriter.taskOutput(tmpFile);
            EachSourceTask.prepare(destination, parameters);
            destination.savePDDocument(tmpFile, parameters.getOutput().getEncryptionAtRestPolicy());
        } finally {
            documents.forEach(IOUtils::closeQuietly);
            IOUtils.closeQuietly(destination);
        }
        parameters.getOutput().accept(outputWriter);
    }

    @Override
    public void after() {
        // every document is closed by execute
    }
}
