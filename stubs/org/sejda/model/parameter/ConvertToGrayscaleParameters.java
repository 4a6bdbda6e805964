/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;

/**
 * Parameters of a task converting the colours of PDF files to gray.
 */
public class ConvertToGrayscaleParameters extends MultiplePdfSourceMultipleOutputParameters {

    private boolean convertImages;
    private boolean convertTextToBlack;

    public boolean isConvertImages() {
        return convertImages;
    }

    public boolean isConvertTextToBlack() {
        return convertTextToBlack;
    }

    public void setConvertImages(boolean convertImages) {
        this.convertImages = convertImages;
    }

    public void setConvertTextToBlack(boolean convertTextToBlack) {
        this.convertTextToBlack = convertTextToBlack;
    }
}
