/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.sejda.model.RectangularBox;
import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;
import org.sejda.model.pdf.form.AcroFormPolicy;

/**
 * Parameters of a task setting the visible area of pages: areas for every page, or for given pages.
 */
public class CropParameters extends MultiplePdfSourceMultipleOutputParameters {

    private AcroFormPolicy acroFormPolicy = AcroFormPolicy.MERGE;
    private final Set<RectangularBox> cropAreas = new HashSet<>();
    private final Map<Integer, RectangularBox> pageCropAreas = new HashMap<>();

    public void setAcroFormPolicy(AcroFormPolicy acroFormPolicy) {
        this.acroFormPolicy = acroFormPolicy;
    }

    public void addCropArea(RectangularBox area) {
        cropAreas.add(area);
    }

    public void addCropArea(int page, RectangularBox area) {
        pageCropAreas.put(page, area);
    }
}
