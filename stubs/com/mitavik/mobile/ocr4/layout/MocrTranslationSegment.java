// Stand-in for the maker's recognition engine (not served): one word of a text area with its
// translation, the word's part of the line as quadrangle, and the line's colours.
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;

public class MocrTranslationSegment {
    private final String translation;
    final Point[] quadrangle;
    private final int textColor;
    private final int backgroundColor;

    MocrTranslationSegment(String translation, Point[] quadrangle, int textColor, int backgroundColor) {
        this.translation = translation;
        this.quadrangle = quadrangle;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getTranslation() {
        return translation;
    }

    public Point getQuadrangleVertex(int index) {
        return quadrangle[index];
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
