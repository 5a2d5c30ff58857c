/*
 * Converts public Language values into a set of the engine's RecognitionLanguage by matching
 * constant names. Each Language constant therefore needs a RecognitionLanguage constant of the
 * same name, or valueOf throws IllegalArgumentException.
 */
package com.mitavik.mobile.rtr;

import com.mitavik.mobile.ocr4.RecognitionLanguage;

import java.util.HashSet;

class RecognitionCoreAPI {

    static HashSet<RecognitionLanguage> createSetOfRecognitionLanguages(Language... values) {
        HashSet<RecognitionLanguage> result = new HashSet<RecognitionLanguage>();
        for (Language value : values)
            result.add(RecognitionLanguage.valueOf(value.name()));
        return result;
    }
}
