// Stand-in for the maker's recognition engine (not served): a found text line with its four
// corners (top-left, top-right, bottom-right, bottom-left), one character a letter of its text,
// colours and, once a frame merger with a dictionary has seen it, one translation segment a word.
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MocrTextAreaOnPhoto {
    private final String text;
    final Point[] quadrangle;
    private final MocrTextLine textLine;
    private final int textColor;
    private final int backgroundColor;
    private final List<MocrTranslationSegment> segments = new ArrayList<>();

    public MocrTextAreaOnPhoto(String text, Rect box, MocrTextLine textLine, int textColor,
            int backgroundColor) {
        this.text = text;
        this.quadrangle = corners(box);
        this.textLine = textLine;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public Point getQuadrangleVertex(int index) {
        return quadrangle[index];
    }

    public MocrTextLine getTextLine() {
        return textLine;
    }

    public List<MocrTranslationSegment> getTranslationSegments() {
        return segments;
    }

    /**
     * Makes one segment a word: its translation (the word itself where the dictionary has none;
     * looked up in lower case) over the word's characters.
     */
    public void translate(Map<String, String> dictionary) {
        segments.clear();
        List<MocrCharacter> characters = textLine.getCharacters();
        int start = 0;
        for (String word : text.split(" ")) {
            if (!word.isEmpty()) {
                Rect box = new Rect(characters.get(start).box);
                for (int i = start + 1; i < start + word.length(); i++)
                    box.union(characters.get(i).box);
                String translation = dictionary.get(word.toLowerCase());
                segments.add(new MocrTranslationSegment(translation == null ? word : translation,
                        corners(box), textColor, backgroundColor));
            }
            start += word.length() + 1;
        }
    }

    private static Point[] corners(Rect box) {
        return new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
