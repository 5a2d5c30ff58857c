// Stand-in for the maker's recognition engine (not served): a character found on the frame, with
// its box and its text and background colours (red in the low byte, then green, blue).
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

public class MocrCharacter {
    final Rect box;
    private final int color;
    private final int bgColor;

    public MocrCharacter(Rect box, int color, int bgColor) {
        this.box = box;
        this.color = color;
        this.bgColor = bgColor;
    }

    public int getColor() {
        return color;
    }

    public int getBgColor() {
        return bgColor;
    }
}
