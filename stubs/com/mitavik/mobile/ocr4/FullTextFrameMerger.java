// Stand-in for the maker's recognition engine (not served): keeps the latest frame's text areas and
// raises the status while the same lines come back in consecutive frames (NotReady before any
// text); with a dictionary it gives each area one translation segment a word.
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullTextFrameMerger {

    public enum DataCaptureDocumentType {
        None
    }

    private final Map<String, String> dictionary;
    private MocrTextAreasOnPhoto latest;
    private List<String> texts = new ArrayList<>();
    private int repeats;

    FullTextFrameMerger(Map<String, String> dictionary) {
        this.dictionary = dictionary;
    }

    public void addFrame(MocrTextAreasOnPhoto areas, int flags) {
        List<String> frameTexts = new ArrayList<>();
        for (MocrTextAreaOnPhoto area : areas.getTextAreas()) {
            frameTexts.add(area.getText());
            if (dictionary != null)
                area.translate(dictionary);
        }
        repeats = frameTexts.isEmpty() ? 0 : frameTexts.equals(texts) ? repeats + 1 : 1;
        texts = frameTexts;
        latest = areas;
    }

    public FullTextFrameMergerResult getResultAsAreasOnPhoto() {
        MergeConfidenceStatus[] statuses = MergeConfidenceStatus.values();
        return new FullTextFrameMergerResult(repeats == 0 ? null : latest,
                statuses[Math.min(repeats, statuses.length - 1)]);
    }

    public void close() {
        latest = null;
        texts = new ArrayList<>();
        repeats = 0;
    }
}
