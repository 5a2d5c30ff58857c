// Stand-in for the maker's recognition engine (not served): the engine object. It refuses every
// licence, since no key exists; made directly, it creates recognizers that hand text finding to
// tesseract and frame mergers whose translation dictionaries are word-pair files among the assets.
package com.mitavik.mobile.ocr4;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MocrEngine {
    private final Context context;

    public MocrEngine(Context context) {
        this.context = context;
    }

    public static MocrEngine load(Context context, String licenseFileName) throws BadLicenseException {
        throw new BadLicenseException("Licence " + licenseFileName + " refused: no key exists for this engine");
    }

    /**
     * Reads with tesseract's data for the built-in languages; custom languages, the pattern file
     * and vertical CJK text are not read by it.
     */
    public RecognitionManager createRecognitionManager(Set<RecognitionLanguage> languages,
            String patternsFile, Set<IRecognitionLanguage> userLanguages, boolean verticalCJK,
            int flags, int extendedOptions) {
        StringBuilder codes = new StringBuilder();
        for (RecognitionLanguage language : languages)
            codes.append(codes.length() == 0 ? "" : "+").append(language.tesseractCode);
        return new RecognitionManager(codes.toString(), extendedOptions);
    }

    /**
     * The dictionary asset holds one "word translation" pair a line; null means no translation.
     */
    public FullTextFrameMerger getFullTextFrameMerger(String sourceLanguage, String targetLanguage,
            String profile, String userWords, String translationDictionary,
            FullTextFrameMerger.DataCaptureDocumentType type) throws BadLicenseException, IOException {
        Map<String, String> dictionary = null;
        if (translationDictionary != null) {
            dictionary = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(translationDictionary), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] pair = line.trim().split("\\s+", 2);
                    if (pair.length == 2)
                        dictionary.put(pair[0].toLowerCase(), pair[1]);
                }
            }
        }
        return new FullTextFrameMerger(dictionary);
    }
}
