/*
 * Plain stand-in for a Sejda task that no registry serves and no served package does (see README,
 * stubs/): it converts the device RGB and CMYK colours that page content sets, and the page images.
 */
package org.sejda.impl.sambox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.io.CountingWritableByteChannel;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.ConvertToGrayscaleParameters;
import org.sejda.sambox.contentstream.operator.Operator;
import org.sejda.sambox.cos.COSBase;
import org.sejda.sambox.cos.COSFloat;
import org.sejda.sambox.cos.COSName;
import org.sejda.sambox.cos.COSNumber;
import org.sejda.sambox.input.ContentStreamParser;
import org.sejda.sambox.output.ContentStreamWriter;
import org.sejda.sambox.pdmodel.PDPage;
import org.sejda.sambox.pdmodel.PDResources;
import org.sejda.sambox.pdmodel.common.PDStream;
import org.sejda.sambox.pdmodel.graphics.PDXObject;
import org.sejda.sambox.pdmodel.graphics.image.LosslessFactory;
import org.sejda.sambox.pdmodel.graphics.image.PDImageXObject;

/**
 * Writes each input with gray colours: "r g b rg" and "c m y k k" (and their stroking forms) become
 * "gray g"; with convertTextToBlack every text object is filled black; with convertImages the page
 * images are replaced by their gray version.
 */
public class GrayscaleTask extends EachSourceTask<ConvertToGrayscaleParameters> {

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile,
            ConvertToGrayscaleParameters parameters) throws TaskException {
        try {
            for (PDPage page : document.getPages()) {
                convertContent(page, parameters.isConvertTextToBlack());
                if (parameters.isConvertImages() && page.getResources() != null) {
                    convertImages(page.getResources());
                }
            }
        } catch (IOException e) {
            throw new TaskException("Unable to convert to grayscale " + source.getName(), e);
        }
        save(document, tmpFile, parameters);
    }

    private static void convertContent(PDPage page, boolean textToBlack) throws IOException {
        List<Object> converted = new ArrayList<>();
        List<COSBase> operands = new ArrayList<>();
        boolean inText = false;
        for (Object token : new ContentStreamParser(page).tokens()) {
            if (!(token instanceof Operator)) {
                operands.add((COSBase) token);
                continue;
            }
            String name = ((Operator) token).getName();
            if (inText && textToBlack && List.of("g", "rg", "k", "cs", "sc", "scn").contains(name)) {
                operands.clear();
                continue;
            }
            if (("rg".equals(name) || "RG".equals(name)) && operands.size() == 3) {
                gray(converted, 0.299f * value(operands, 0) + 0.587f * value(operands, 1) + 0.114f * value(operands, 2),
                        "rg".equals(name));
            } else if (("k".equals(name) || "K".equals(name)) && operands.size() == 4) {
                gray(converted, 1 - Math.min(1, 0.3f * value(operands, 0) + 0.59f * value(operands, 1)
                        + 0.11f * value(operands, 2) + value(operands, 3)), "k".equals(name));
            } else {
                converted.addAll(operands);
                converted.add(token);
            }
            operands.clear();
            if ("BT".equals(name)) {
                inText = true;
                if (textToBlack) {
                    gray(converted, 0, true);
                }
            } else if ("ET".equals(name)) {
                inText = false;
            }
        }
        PDStream stream = new PDStream();
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
                ContentStreamWriter writer = new ContentStreamWriter(CountingWritableByteChannel.from(out))) {
            writer.writeTokens(converted);
        }
        page.setContents(stream);
    }

    private static float value(List<COSBase> operands, int index) {
        return operands.get(index) instanceof COSNumber ? ((COSNumber) operands.get(index)).floatValue() : 0;
    }

    private static void gray(List<Object> tokens, float gray, boolean fill) {
        tokens.add(new COSFloat(gray));
        tokens.add(Operator.getOperator(fill ? "g" : "G"));
    }

    private static void convertImages(PDResources resources) throws IOException {
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(name);
            if (xObject instanceof PDImageXObject && !((PDImageXObject) xObject).isStencil()) {
                BufferedImage image = ((PDImageXObject) xObject).getImage();
                BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                gray.getGraphics().drawImage(image, 0, 0, null);
                resources.put(name, LosslessFactory.createFromImage(gray));
            }
        }
    }
}
