/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import static java.util.Objects.nonNull;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.RectangularBox;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.CropParameters;
import org.sejda.model.pdf.form.AcroFormPolicy;
import org.sejda.sambox.cos.COSName;
import org.sejda.sambox.pdmodel.PDPage;
import org.sejda.sambox.pdmodel.common.PDRectangle;
import org.sejda.sambox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.sejda.sambox.pdmodel.interactive.form.PDAcroForm;

/**
 * Sets the crop box of each page of each input to its area, then flattens or drops the forms.
 */
public class CropTask extends EachSourceTask<CropParameters> {

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile, CropParameters parameters)
            throws TaskException {
        int pageNumber = 0;
        for (PDPage page : document.getPages()) {
            RectangularBox area = parameters.getCropArea(++pageNumber);
            if (nonNull(area)) {
                page.setCropBox(new PDRectangle(area.getLeft(), area.getBottom(), area.getRight() - area.getLeft(),
                        area.getTop() - area.getBottom()));
            }
        }
        PDAcroForm form = document.catalog().getAcroForm();
        if (nonNull(form)) {
            if (parameters.getAcroFormPolicy() == AcroFormPolicy.FLATTEN) {
                try {
                    form.flatten();
                } catch (IOException e) {
                    throw new TaskException("Unable to flatten the forms of " + source.getName(), e);
                }
            } else if (parameters.getAcroFormPolicy() == AcroFormPolicy.DISCARD) {
                document.catalog().getCOSObject().removeItem(COSName.ACRO_FORM);
                for (PDPage page : document.getPages()) {
                    page.setAnnotations(page.getAnnotations().stream().filter(a -> !(a instanceof PDAnnotationWidget))
                            .collect(Collectors.toList()));
                }
            }
        }
        save(document, tmpFile, parameters);
    }
}
