// Stand-in for the maker's recognition engine (not served): a custom language from a pattern file,
// with its id and dictionary name (null: no dictionary). Kept, but not read by tesseract.
package com.mitavik.mobile.ocr4;

public class UserRecognitionLanguage implements IRecognitionLanguage {
    final int id;
    final String name;

    public UserRecognitionLanguage(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
