/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.startsWith;
import static org.apache.commons.lang3.StringUtils.endsWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sejda.commons.util.IOUtils;
import org.sejda.core.support.prefix.model.NameGenerationRequest;
import org.sejda.impl.sambox.component.DefaultPdfSourceOpener;
import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.impl.sambox.component.PdfTextExtractorByArea;
import org.sejda.impl.sambox.component.split.AbstractPdfSplitter;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.optimization.OptimizationPolicy;
import org.sejda.model.parameter.SplitByTextContentParameters;
import org.sejda.model.split.NextOutputStrategy;
import org.sejda.model.split.SplitPages;
import org.sejda.model.task.BaseTask;
import org.sejda.sambox.pdmodel.PDDocument;

/**
 * Splits each input where the text inside the area changes: a page whose text (only text starting
 * and ending as the parameters ask counts) is not blank and differs from the last one starts a new
 * document, whose [TEXT] is that text.
 */
public class SplitByTextContentTask extends BaseTask<SplitByTextContentParameters> {

    @Override
    public void execute(SplitByTextContentParameters parameters) throws TaskException {
        for (PdfSource<?> source : parameters.getSourceList()) {
            executionContext().assertTaskNotCancelled();
            executionContext().notifiableTaskMetadata().setCurrentSource(source);
            PDDocumentHandler document = source.open(new DefaultPdfSourceOpener());
            try {
                new TextSplitter(document.getUnderlyingPDDocument(), parameters).split(executionContext(),
                        parameters.getOutputPrefix(), source);
            } finally {
                IOUtils.closeQuietly(document);
            }
            executionContext().notifiableTaskMetadata().clearCurrentSource();
        }
    }

    @Override
    public void after() {
        // every document is closed by execute
    }

    private static class TextSplitter extends AbstractPdfSplitter<SplitByTextContentParameters> {
        private final Map<Integer, String> startingTexts = new HashMap<>();
        private final SplitPages splitPages;

        TextSplitter(PDDocument document, SplitByTextContentParameters parameters) throws TaskException {
            super(document, parameters, parameters.getOptimizationPolicy() != OptimizationPolicy.NO,
                    parameters.discardOutline());
            PdfTextExtractorByArea extractor = new PdfTextExtractorByArea();
            List<Integer> lastPages = new ArrayList<>();
            String last = null;
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                String text = defaultString(extractor.extractTextFromArea(document.getPage(page - 1),
                        parameters.getTextArea().asRectangle())).trim();
                boolean counts = !isBlank(text) && (isBlank(parameters.getStartsWith())
                        || startsWith(text, parameters.getStartsWith()))
                        && (isBlank(parameters.getEndsWith()) || endsWith(text, parameters.getEndsWith()));
                if (page == 1 || (counts && !Objects.equals(text, last))) {
                    if (page > 1) {
                        lastPages.add(page - 1);
                    }
                    startingTexts.put(page, counts ? text : "");
                }
                if (counts) {
                    last = text;
                }
            }
            lastPages.add(document.getNumberOfPages());
            splitPages = new SplitPages(lastPages);
        }

        @Override
        public NameGenerationRequest enrichNameGenerationRequest(NameGenerationRequest request) {
            return request.text(startingTexts.get(request.getPage()));
        }

        @Override
        public NextOutputStrategy nextOutputStrategy() {
            return splitPages;
        }
    }
}
