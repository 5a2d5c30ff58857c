// Stand-in for the maker's recognition engine (not served): its built-in languages, each with the
// tesseract data it reads with.
package com.mitavik.mobile.ocr4;

public enum RecognitionLanguage implements IRecognitionLanguage {
    English("eng");

    final String tesseractCode;

    RecognitionLanguage(String tesseractCode) {
        this.tesseractCode = tesseractCode;
    }
}
