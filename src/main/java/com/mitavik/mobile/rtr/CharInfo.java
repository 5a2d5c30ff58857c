package com.mitavik.mobile.rtr;

import android.graphics.Point;

public class CharInfo {
    /**
     * ARGB colours.
     */
    public final int Color;
    public final int BackgroundColor;
    /**
     * The character's corners, or null when not known.
     */
    public final Point[] Quadrangle;

    CharInfo(int color, int backgroundColor, Point[] quadrangle) {
        Color = color;
        BackgroundColor = backgroundColor;
        Quadrangle = quadrangle;
    }
}
