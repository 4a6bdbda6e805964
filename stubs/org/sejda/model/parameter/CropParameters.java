/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import java.util.HashMap;
import java.util.Map;

import org.sejda.model.RectangularBox;
import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;
import org.sejda.model.pdf.form.AcroFormPolicy;

/**
 * Parameters of a task setting the visible area of pages: an area for every page, or for given pages.
 */
public class CropParameters extends MultiplePdfSourceMultipleOutputParameters {

    private AcroFormPolicy acroFormPolicy = AcroFormPolicy.MERGE;
    private RectangularBox cropArea;
    private final Map<Integer, RectangularBox> pageCropAreas = new HashMap<>();

    public AcroFormPolicy getAcroFormPolicy() {
        return acroFormPolicy;
    }

    /**
     * @return the area of the given page: its own, or else the one of every page (null when none)
     */
    public RectangularBox getCropArea(int page) {
        return pageCropAreas.getOrDefault(page, cropArea);
    }

    public void setAcroFormPolicy(AcroFormPolicy acroFormPolicy) {
        this.acroFormPolicy = acroFormPolicy;
    }

    /**
     * Sets the area of every page
     */
    public void addCropArea(RectangularBox area) {
        this.cropArea = area;
    }

    public void addCropArea(int page, RectangularBox area) {
        pageCropAreas.put(page, area);
    }
}
