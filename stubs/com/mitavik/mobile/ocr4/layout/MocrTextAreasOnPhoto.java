// Stand-in for the maker's recognition engine (not served): the text areas found on a frame.
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;

import java.util.List;

public class MocrTextAreasOnPhoto {
    private final List<MocrTextAreaOnPhoto> areas;

    public MocrTextAreasOnPhoto(List<MocrTextAreaOnPhoto> areas) {
        this.areas = areas;
    }

    public List<MocrTextAreaOnPhoto> getTextAreas() {
        return areas;
    }

    /**
     * Maps every corner to corner * multiplier / divisor + offset.
     */
    public void scaleTextAreas(int multiplier, int divisor, int offsetX, int offsetY) {
        for (MocrTextAreaOnPhoto area : areas) {
            scale(area.quadrangle, multiplier, divisor, offsetX, offsetY);
            for (MocrTranslationSegment segment : area.getTranslationSegments())
                scale(segment.quadrangle, multiplier, divisor, offsetX, offsetY);
        }
    }

    private static void scale(Point[] points, int multiplier, int divisor, int offsetX, int offsetY) {
        for (Point point : points)
            point.set(point.x * multiplier / divisor + offsetX, point.y * multiplier / divisor + offsetY);
    }
}
