/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import java.util.ArrayList;
import java.util.List;

import org.sejda.model.input.FileIndexAndPage;
import org.sejda.model.input.MergeInput;
import org.sejda.model.rotation.Rotation;

/**
 * Parameters of a task combining pages of several inputs (PDF or image) in the given order.
 */
public class CombineReorderParameters extends BaseMergeParameters<MergeInput> {

    private final List<FileIndexAndPage> pages = new ArrayList<>();

    public List<FileIndexAndPage> getPages() {
        return pages;
    }

    public void addPage(int fileIndex, int page) {
        pages.add(new FileIndexAndPage(fileIndex, page));
    }

    public void addPage(int fileIndex, int page, Rotation rotation) {
        pages.add(new FileIndexAndPage(fileIndex, page, rotation));
    }
}
