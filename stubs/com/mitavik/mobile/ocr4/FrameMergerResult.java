// Stand-in for the maker's recognition engine (not served): a merge result's stability status,
// raised as the same text comes back in consecutive frames.
package com.mitavik.mobile.ocr4;

public class FrameMergerResult {

    public enum MergeConfidenceStatus {
        MCS_NotReady, MCS_Tentative, MCS_Verified, MCS_Available, MCS_TentativelyStable, MCS_Stable
    }

    private final MergeConfidenceStatus status;

    FrameMergerResult(MergeConfidenceStatus status) {
        this.status = status;
    }

    public MergeConfidenceStatus getStatus() {
        return status;
    }
}
