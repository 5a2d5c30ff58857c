// Stand-in for the maker's recognition engine (not served): the merged text areas and their status.
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

public class FullTextFrameMergerResult extends FrameMergerResult {
    private final MocrTextAreasOnPhoto areas;

    FullTextFrameMergerResult(MocrTextAreasOnPhoto areas, MergeConfidenceStatus status) {
        super(status);
        this.areas = areas;
    }

    /**
     * Null while the status is NotReady.
     */
    public MocrTextAreasOnPhoto getAreasOnPhoto() {
        return areas;
    }
}
