package com.mitavik.mobile.rtr;

import android.graphics.Point;

public class TextLine {
    public final String Text;
    /**
     * The four corners in frame coordinates.
     */
    public final Point[] Quadrangle;
    /**
     * One per character of Text, or null.
     */
    public final CharInfo[] CharInfo;

    TextLine(String text, Point[] quadrangle, CharInfo[] charInfo) {
        Text = text;
        Quadrangle = quadrangle;
        CharInfo = charInfo;
    }
}
