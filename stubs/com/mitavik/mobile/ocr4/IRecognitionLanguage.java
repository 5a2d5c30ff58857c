// Stand-in for the maker's recognition engine (not served): a language the recognizer reads.
package com.mitavik.mobile.ocr4;

public interface IRecognitionLanguage {
}
