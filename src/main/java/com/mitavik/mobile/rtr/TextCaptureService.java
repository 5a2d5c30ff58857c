/*
 * Runs text capture on camera frames in NV21 format. Worker threads pull each frame, find text
 * with a RecognitionManager, can merge results across frames with a FullTextFrameMerger, and
 * report TextLine arrays with a stability status through the service callback. The language and
 * dictionary setters call invalidate(), and each worker keeps its own copy of invalidateCounter:
 * when the two differ, the worker rebuilds its recognizer and drops frames it recognized under the
 * old settings. All workers share one merger, which is created lazily under the service's lock and
 * closed on invalidate or stop. When a Surface is set, RenderScript helpers convert NV21 to RGBA
 * for it, and results are delivered on the worker thread instead of through the handler.
 */
package com.mitavik.mobile.rtr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import com.mitavik.mobile.ocr4.BadLicenseException;
import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.FullTextFrameMerger;
import com.mitavik.mobile.ocr4.FullTextFrameMergerResult;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class TextCaptureService extends RecognitionService implements ITextCaptureService, ITextCaptureService.ExtendedSettings {

    /**
     * Required suffix of the first line of a custom language config. It is stripped before the
     * name is stored in userLanguagesPatternFilename.
     */
    private final static String PATTERN_FILE_EXTENSION = ".rom";

    /**
     * Index of the worker that last claimed the output surface in the translation loop, or -1 when
     * no worker holds it. It is volatile because several worker threads read and write it without
     * a lock.
     */
    private volatile int token = -1;

    private boolean enableVerticalTextCJK = true;
    private boolean enableFrameMerging = true;
    private boolean enableRecognition = true;
    /**
     * Built-in languages passed to each new recognizer. The service starts with English, and
     * setRecognitionLanguage never leaves the set empty.
     */
    private HashSet<RecognitionLanguage> languages = new HashSet<RecognitionLanguage>(1);
    /**
     * Custom languages parsed by setCustomRecognitionLanguages. The value is null when no custom
     * config is set, and it is replaced as a whole together with userLanguagesPatternFilename.
     */
    private HashSet<IRecognitionLanguage> userLanguages = null;
    /**
     * Pattern file name without the ".rom" suffix, passed with userLanguages to
     * createRecognitionManager.
     */
    private String userLanguagesPatternFilename = null;

    private Surface surface;
    private String translationDictionaryName;
    private FullTextFrameMerger merger;
    private Nv21ToSurfaceWriter writer;
    /**
     * RenderScript context created once in the constructor and shared by Nv21Resizer and
     * Nv21ToSurfaceWriter instances.
     */
    private RenderScript renderScript;

    /**
     * Starts with English, no custom languages and no translation dictionary. The RenderScript
     * context is created here so the frame helpers can be built later without a Context.
     */
    TextCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        super(context, engine, callback);

        languages.add(RecognitionLanguage.English);
        userLanguages = null;
        userLanguagesPatternFilename = null;
        renderScript = RenderScript.create(context);
    }

    @Override
    public void setRecognitionLanguage(Language... values) {
        // Throws IllegalArgumentException if the values map to no recognition language, and in
        // that case leaves the current set unchanged. Otherwise the new set replaces the old one
        // and invalidate() makes the workers rebuild their recognizers.
        HashSet<RecognitionLanguage> newLanguages = RecognitionCoreAPI.createSetOfRecognitionLanguages(values);
        if (newLanguages.size() == 0)
            throw new IllegalArgumentException();
        languages = newLanguages;
        invalidate();
    }

    @Override
    public void setTranslationDictionary(String translationDictionaryName) {
        // A null name selects plain recognition, and the workers then build one TextLine per text
        // area. A non-null name makes them build one TextLine per translation segment.
        // invalidate() triggers doInvalidate, which closes the merger, so the next merger is
        // created with this name.
        this.translationDictionaryName = translationDictionaryName;
        invalidate();
    }

    /**
     * This must be called before start, because doBeforeStart only creates the surface writer when
     * a surface is present. It also decides whether postOnProcessed calls back directly on the
     * worker thread.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Builds the shared merger with the current translation dictionary and no data-capture
     * document type. The worker calls this inside a block synchronized on the service, so only one
     * merger is created at a time.
     */
    void createMerger() throws BadLicenseException, IOException {
        merger = getEngine().instance().getFullTextFrameMerger(
                null, null, null, null,
                translationDictionaryName,
                FullTextFrameMerger.DataCaptureDocumentType.None);
    }

    @Override
    protected Worker doCreateWorker(int index) {
        return new Worker(index);
    }

    @Override
    protected void doBeforeStart() {
        super.doBeforeStart();
        // Without a surface, no writer is made and token keeps its previous value. With one, token
        // is reset so no worker owns the surface at start, and the writer is sized to the frame
        // width and height.
        if (surface != null) {
            token = -1;
            writer = new Nv21ToSurfaceWriter(surface, width, height);
        }
    }

    @Override
    protected void doOnStop() {
        // Closes the merger and releases the writer, then nulls both fields so a later start
        // creates them again.
        if (merger != null) {
            merger.close();
            merger = null;
        }
        if (writer != null) {
            writer.release();
            writer = null;
        }
    }

    @Override
    protected void doInvalidate() {
        // Closes only the merger. The recognizers belong to the workers and are rebuilt when they
        // see a changed invalidateCounter, while the writer stays valid because the surface and
        // frame size are unchanged.
        if (merger != null) {
            merger.close();
            merger = null;
        }
    }

    @Override
    public boolean isRecognitionEnabled() {
        return enableRecognition;
    }

    @Override
    public void setRecognitionEnabled(boolean value) {
        enableRecognition = value;
    }

    @Override
    public boolean isFrameMergingEnabled() {
        return enableFrameMerging;
    }

    @Override
    public void setFrameMergingEnabled(boolean value) {
        enableFrameMerging = value;
    }

    @Override
    public boolean isCJKVerticalTextEnabled() {
        return enableVerticalTextCJK;
    }

    @Override
    public void setCJKVerticalTextEnabled(boolean value) {
        enableVerticalTextCJK = value;
    }


    @Override
    public void setNamedProperty(String name, Object value) {
        // Only "CustomRecognitionLanguages" is handled here; every other name goes to the
        // superclass.
        if (name == null)
            throw new IllegalArgumentException("Argument 'name' is null");
        switch (name) {
        case "CustomRecognitionLanguages":
            // A null value clears the custom languages and pattern file, so recognizers fall back
            // to the built-in language set.
            if (value == null) {
                userLanguagesPatternFilename = null;
                userLanguages = null;
                invalidate();
            } else if (value instanceof String) {
                setCustomRecognitionLanguages((String)value);
            } else {
                throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
            }
            break;
        default:
            super.setNamedProperty(name, value);
            break;
        }
    }


    /**
     * Parses a config whose first line is a "*.rom" pattern file name, followed by one line per
     * language written as "name:id" or "name:id:NoDictionary". For example,
     * "p.rom\nA:5\nB:7:NoDictionary" yields pattern file "p" and languages (5, "A") and (7, no
     * dictionary). Any malformed line throws IllegalArgumentException before any field changes.
     */
    private void setCustomRecognitionLanguages(String value) {
        // A file line alone, or a config with only a single line, gives fewer than 2 lines and is
        // rejected. String.split drops trailing empty strings, so a final newline does not add an
        // empty language line.
        String[] lines = value.split("\\n");
        if (lines.length < 2)
            throw new IllegalArgumentException(
                    "Wrong language config: no language selected or rom file presented");

        String pattFilename = lines[0];
        if (!pattFilename.endsWith(PATTERN_FILE_EXTENSION))
            throw new IllegalArgumentException("Wrong patterns file name");
        // Strips the suffix, so "p.rom" becomes "p".
        pattFilename = pattFilename.substring(0, pattFilename
                .length() - PATTERN_FILE_EXTENSION.length());

        HashSet<IRecognitionLanguage> userLangs = new HashSet<>();
        Set<Integer> languageIds = new HashSet<>();
        for (int i = 1; i < lines.length; ++i) {
            String line = lines[i];

            Integer languageId;
            boolean noDictionary;
            String[] tokens = line.split(":");
            if (tokens.length < 2 || tokens.length > 3)
                throw new IllegalArgumentException(String.format(
                        "Wrong numbers of tokens in language described in line %d",
                        i));

            try {
                // Integer.valueOf accepts no surrounding spaces, so "A: 5" fails here with the
                // wrong-id message.
                languageId = Integer.valueOf(tokens[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format(
                        "Wrong language id described in line %d", i));
            }

            // The optional third token must be exactly "NoDictionary". Any other text is rejected
            // rather than ignored.
            if (tokens.length == 3) {
                if (!tokens[2].equals("NoDictionary")) {
                    throw new IllegalArgumentException(String.format(
                            "Wrong language description in line %d", i));
                }
                noDictionary = true;
            } else {
                noDictionary = false;
            }

            // Ids must be unique across the whole config, and a repeated id rejects the config
            // even if the names differ.
            if (languageIds.contains(languageId))
                throw new IllegalArgumentException(
                        "Duplicate language ids");

            languageIds.add(languageId);
            // When NoDictionary is set, the language is built with a null dictionary name in place
            // of the first token.
            userLangs.add(new UserRecognitionLanguage(languageId, noDictionary ? null : tokens[0]));
        }
        // Fields are assigned only after every line has validated, so a bad config leaves the
        // previous custom languages in place.
        userLanguagesPatternFilename = pattFilename;
        userLanguages = userLangs;
        invalidate();
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Per-thread frame loop. It keeps its own invalidateCounter and recognizer, and the key-frame
     * fields track how text areas move between frames.
     */
    class Worker extends RecognitionService.Worker {
        private boolean isWaitingKeyFrame = false;
        /**
         * Vertex snapshots from createSnapshot. keyPoints is taken when a key frame is set, and
         * lastPoints is the latest snapshot of the same areas. keyHash identifies which areas
         * object the key belongs to.
         */
        private Point[] keyPoints, lastPoints;
        private int keyHash;
        /**
         * Running total of the average shifts that calculateKeyFrameTransform adds up each time
         * the key frame is switched.
         */
        private int dX = 0;
        private int dY = 0;
        /**
         * The service counter value this worker's recognizer was built for. A mismatch means the
         * settings changed after the build.
         */
        private int invalidateCounter = 0;

        Worker(int index) {
            super(index);
        }


        /**
         * The input is packed with blue in the high byte and red in the low byte. For example,
         * 0x112233 gives argb(255, 0x33, 0x22, 0x11) = 0xFF332211, which is fully opaque.
         */
        private int BGR2ARGB(int pixel) {
            return Color.argb(255, (pixel & 0x0000FF), (pixel & 0x00FF00) >> 8,
                    (pixel & 0xFF0000) >> 16);
        }

        @Override
        protected void doWork() throws Exception{
            // The flag is read once when work starts. Toggling it later does not switch a running
            // worker between recognition and frame draining.
            if (enableRecognition)
                findText();
            else
                saveVideoFrames();
        }

        private void findText() throws BadLicenseException {
            MocrTextAreasOnPhoto textAreas;
            MocrTextAreasOnPhoto mergedTextAreas;
            MergeConfidenceStatus mergeStatus;

            RecognitionCallback callback;
            FullTextFrameMergerResult mergerResult;
            NV21Image image;
            boolean collectDebugImages;

            RecognitionManager recognizer = null;
            String prevId;
            try {
                while (true) {
                    try {
                        checkIsInterrupted();
                        // Create the recognizer.
                        if (recognizer == null || TextCaptureService.this.invalidateCounter != this.invalidateCounter) {
                            if (recognizer != null)
                                recognizer.close();

                            // The counter is read before the new recognizer is built, so an
                            // invalidation during the build leaves it stale: its results are
                            // skipped and it is rebuilt.
                            int counter = TextCaptureService.this.invalidateCounter;
                            recognizer = createRecognitionManager(
                                    languages,
                                    userLanguagesPatternFilename,
                                    userLanguages,
                                    enableVerticalTextCJK,
                                    0,
                                    findTextExtendedOptions);

                            this.invalidateCounter = counter;
                        }

                        // The merger is checked again inside the service lock so that concurrent
                        // workers create only one. It is made only while frame merging is enabled.
                        if (enableFrameMerging && merger == null) {
                            synchronized (TextCaptureService.this) {
                                if (merger == null)
                                    createMerger();
                            }
                        }

                        // Wait and get the next available image.
                        image = getNextImage();
                        checkIsInterrupted();

                        //
                        // Text recognition step.
                        //

                        collectDebugImages = currentImageId != null && recognizer.isSearchSmallTextModeEnabled();

                        callback = new RecognitionCallback();

                        // The callback collects a warning during recognition, which is passed to
                        // postOnProcessed with the result.
                        textAreas = recognizer.findTextOnVideo(image, false, callback);

                        mergedTextAreas = null;
                        mergeStatus = null;
                        prevId = "";
                        try {
                            checkIsInterrupted();
                            synchronized (TextCaptureService.this) {
                                // Skip the frame if the settings were changed during recognition.
                                if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                                    continue;

                                // Moves the image ids forward under the service lock, so the debug
                                // info pairs this frame with the frame that the previous worker
                                // pass handled.
                                prevId = prevImageId;
                                prevImageId = currentImageId;

                                //
                                // Merging step.
                                //

                                if (merger != null) {
                                    // The merger is used whenever it exists, regardless of
                                    // enableFrameMerging. Turning merging off takes effect only
                                    // once the merger has been closed by invalidate or stop.
                                    merger.addFrame(textAreas, 0);
                                    mergerResult = merger.getResultAsAreasOnPhoto();
                                    mergedTextAreas = mergerResult.getAreasOnPhoto();
                                    mergeStatus = mergerResult.getStatus();
                                } else {
                                    // Without a merger, each frame's raw areas are reported as
                                    // tentative.
                                    mergeStatus = MergeConfidenceStatus.MCS_Tentative;
                                    mergedTextAreas = textAreas;
                                }
                            }
                        } finally {
                            // This runs even when merging throws or the frame is skipped, so every
                            // frame with an id gets debug info.
                            if (currentImageId != null) {
                                attachDebugInfo(collectDebugImages,
                                        textAreas,
                                        prevId,
                                        mergeStatus,
                                        mergedTextAreas);
                            }
                        }

                        checkIsInterrupted();
                        // A missing result is reported as not ready with no lines and no warning,
                        // so the callback still fires once per frame.
                        if (mergedTextAreas != null && mergedTextAreas.getTextAreas() != null) {
                            // Create the text lines to pass to the callback.
                            TextLine[] lines;

                            // Without a dictionary, each area becomes one line with its four
                            // quadrangle corners and no per-character info.
                            if (translationDictionaryName == null) {
                                lines = new TextLine[mergedTextAreas.getTextAreas().size()];
                                int i = 0;
                                for (MocrTextAreaOnPhoto textArea : mergedTextAreas.getTextAreas()) {
                                    Point[] corners = new Point[4];
                                    for (int j = 0; j < 4; j++)
                                        corners[j] = new Point(textArea.getQuadrangleVertex(j));
                                    lines[i++] = new TextLine(textArea.getText(), corners, null);
                                }
                            } else {
                                // The segments are counted first to size the array. For example,
                                // areas with 1 and 3 segments give 4 lines.
                                int numSegments = 0;
                                for (MocrTextAreaOnPhoto textArea : mergedTextAreas.getTextAreas())
                                    numSegments += textArea.getTranslationSegments().size();

                                lines = new TextLine[numSegments];
                                int i = 0;
                                for (MocrTextAreaOnPhoto textArea : mergedTextAreas.getTextAreas()){
                                    for (MocrTranslationSegment segment : textArea.getTranslationSegments()){
                                        Point[] corners = new Point[4];
                                        for (int j = 0; j < 4; j++) {
                                            Point v = segment.getQuadrangleVertex(j);
                                            corners[j] = new Point(v.x, v.y);
                                        }
                                        // Translations are shown in upper case. Each character
                                        // gets the same segment colors, converted from BGR to
                                        // ARGB.
                                        String text = segment.getTranslation().toUpperCase();
                                        int textColor = BGR2ARGB(segment.getTextColor());
                                        int backgroundColor = BGR2ARGB(segment.getBackgroundColor());

                                        // Each character gets a CharInfo, so the array length
                                        // matches the upper-cased text.
                                        CharInfo[] charInfos = new CharInfo[text.length()];
                                        for (int k = 0; k < charInfos.length; k++) {
                                            charInfos[k] = new CharInfo(
                                                    textColor,
                                                    backgroundColor,
                                                    null);
                                        }

                                        lines[i++] = new TextLine(text, corners, charInfos);
                                    }

                                }
                            }

                            // Process the new result.
                            postOnProcessed(lines, mergeStatus, callback.Warning);
                        } else {
                            // The status is MCS_NotReady, which postOnProcessed maps by ordinal to
                            // a ResultStabilityStatus.
                            postOnProcessed(
                                    null,
                                    MergeConfidenceStatus.MCS_NotReady,
                                    RecognitionManager.RecognitionWarning.NoWarning);
                        }
                    } catch(InterruptedException interruptedException){
                        // Thread is being interrupted.
                        break;
                    } catch(BadLicenseException badLicenseException){
                        // A license failure is reported as Engine.LicenseException and ends this
                        // worker for good, since retrying would fail the same way.
                        postOnError(new Engine.LicenseException(badLicenseException.getMessage()));
                        break;
                    } catch(Exception e){
                        // Errors raised while the thread is being interrupted are treated as
                        // shutdown. Any other error is reported, and the loop goes on to the next
                        // frame.
                        if (isInterrupted())
                            break;
                        postOnError(e);
                    }
                }
            } finally {
                // Clean up.
                if (recognizer != null)
                    recognizer.close();
            }
        }

        private void findTextTranslationScenario() throws BadLicenseException {
            MocrTextAreasOnPhoto textAreas;

            NV21Image image;
            Nv21Resizer nv21resizer = null;

            RecognitionManager recognizer = null;
            try {
                mainLoop:
                while (true) {
                    try {
                        // Create the recognizer.
                        if (recognizer == null || TextCaptureService.this.invalidateCounter != this.invalidateCounter) {
                            // The half-size resizer is rebuilt together with the recognizer, so it
                            // follows the current width and height.
                            nv21resizer = new Nv21Resizer(
                                    width,
                                    height,
                                    2);

                            if (recognizer != null)
                                recognizer.close();

                            int counter = TextCaptureService.this.invalidateCounter;
                            recognizer = createRecognitionManager(
                                    languages,
                                    userLanguagesPatternFilename,
                                    userLanguages,
                                    enableVerticalTextCJK,
                                    0,
                                    findTextExtendedOptions);

                            this.invalidateCounter = counter;
                        }

                        // Wait and get the next available image.
                        Log.v("FRAME", "WAIT IMAGE");
                        NV21Image bigImage = getNextImage();
                        Log.v("FRAME", "START " + Integer.toString(index));

                        textAreas = recognizer.findTextOnVideo(bigImage, false, new RecognitionCallback());
                        // Results recognized under old settings are dropped, and the next pass
                        // rebuilds the recognizer.
                        if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                            continue;

                        if (textAreas == null || textAreas.getTextAreas() == null) {
                            postOnProcessed(
                                    null,
                                    MergeConfidenceStatus.MCS_NotReady,
                                    RecognitionManager.RecognitionWarning.NoWarning);
                            continue;
                        }

                        recognizer.detectColorsInTextAreas(textAreas);
                        // The areas come from the full-size frame, while motion correction below
                        // runs on a half-size copy. The corners are doubled when the lines are
                        // built.
                        textAreas.scaleTextAreas(1, 2, 0, 0);

                        // Halves the frame in both directions. The resizer owns and reuses the
                        // returned buffer.
                        ByteBuffer buffer = nv21resizer.resize(bigImage.buffer);

                        saveImageBufferNV21(
                                      width / 2,
                                      height / 2,
                                      orientation,
                                      areaOfInterest,
                                      buffer);

                        image = new NV21Image(buffer, width / 2, height / 2, orientation);
                        boolean first = true;

                        // The worker that first gets here claims the surface through token. On
                        // later passes it leaves as soon as another worker has claimed it.
                        while (true) {
                            // Another worker has taken over the output surface.
                            if (!first && token != index)
                                continue mainLoop;

                            Point[] before = createSnapshot(textAreas);

                            // Moves the areas from the full frame to the half-size frame. On
                            // failure the coordinates cannot be mapped, so the frame is reported
                            // as not ready and the worker starts over.
                            if (!recognizer.performMotionCorrectionWithContext(bigImage, image, textAreas, false, 2)) {
                                // FrameMerger failed to update x/y shift, we cannot map text area coordinates to the next frame, skip this frame
                                Log.v("FRAME", "CORRECTION FAILED");
                                postOnProcessed(
                                        null,
                                        MergeConfidenceStatus.MCS_NotReady,
                                        RecognitionManager.RecognitionWarning.NoWarning);
                                continue mainLoop;
                            }

                            Point[] after = createSnapshot(textAreas);

                            // A squared shift above 9 means some vertex moved more than 3 pixels.
                            // For example, dx=2 and dy=3 give 13, and the current frame becomes
                            // the new motion reference.
                            int shift = calculateMaxSqrShift(before, after);
                            if (shift > 9)
                                recognizer.performMotionCorrectionSetCurrentFrameAsNewReference ();

                            // Claims the surface on the first pass. The check after motion
                            // correction catches another worker that claimed it meanwhile.
                            if (first) {
                                token = index;
                                first = false;
                            } else if (token != index) {
                                continue mainLoop;
                            }

                            if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                                continue mainLoop;

                            TextLine[] lines;
                            if (translationDictionaryName == null) {
                                lines = new TextLine[textAreas.getTextAreas().size()];
                                int i = 0;
                                for (MocrTextAreaOnPhoto textArea : textAreas.getTextAreas()) {

                                    Point[] corners = new Point[4];
                                    for (int j = 0; j < 4; j++) {
                                        Point corner = textArea.getQuadrangleVertex(j);
                                        // Vertices are doubled to map them from the half-size
                                        // frame back to full-frame coordinates.
                                        corners[j] = new Point(corner.x * 2, corner.y * 2);
                                    }
                                    Collection<MocrCharacter> characters = textArea.getTextLine().getCharacters();
                                    CharInfo[] chars = new CharInfo[characters.size()];

                                    int k = 0;
                                    for (MocrCharacter character : characters) {
                                        int color = BGR2ARGB(character.getColor());
                                        int bgcolor = BGR2ARGB(character.getBgColor());

                                        chars[k++] = new CharInfo(color, bgcolor, null);
                                    }

                                    lines[i++] = new TextLine(textArea.getText(), corners, chars);
                                }
                            } else {
                                int numSegments = 0;
                                for (MocrTextAreaOnPhoto textArea : textAreas.getTextAreas())
                                    numSegments += textArea.getTranslationSegments().size();

                                lines = new TextLine[numSegments];
                                int i = 0;
                                for (MocrTextAreaOnPhoto textArea : textAreas.getTextAreas()) {
                                    for (MocrTranslationSegment segment : textArea.getTranslationSegments()) {

                                        Point[] corners = new Point[4];
                                        for (int j = 0; j < 4; j++) {
                                            Point corner = segment.getQuadrangleVertex(j);
                                            corners[j] = new Point(corner.x * 2, corner.y * 2);
                                        }
                                        String text = segment.getTranslation();
                                        int textColor = BGR2ARGB(segment.getTextColor());
                                        int backgroundColor = BGR2ARGB(segment.getBackgroundColor());

                                        CharInfo[] charInfos = new CharInfo[text.length()];
                                        for (int k = 0; k < charInfos.length; k++) {
                                            charInfos[k] = new CharInfo(
                                                    textColor,
                                                    backgroundColor,
                                                    null);
                                        }

                                        lines[i++] = new TextLine(text, corners, charInfos);
                                    }
                                }
                            }
                            // Converts the frame held in the writer's YUV allocation to RGBA and
                            // sends it to the surface.
                            writer.copyToSurface();
                            image = null;
                        }
                    } catch(InterruptedException interruptedException){
                        // Thread is being interrupted.
                        break;
                    } catch (Exception e) {
                        postOnError(e);
                    }
                }
            } finally {
                // Clean up.
                if (recognizer != null)
                    recognizer.close();
            }
        }

        public void saveVideoFrames() {
            while (true) {
                try {
                    do {
                        // Drains frames without recognizing them. Each one is reported as not
                        // ready, so the callback still fires.
                        long start = System.currentTimeMillis();

                        getNextImage();

                        postOnProcessed(
                                null,
                                MergeConfidenceStatus.MCS_NotReady,
                                RecognitionManager.RecognitionWarning.NoWarning);

                        // limit to 3.3 fps
                        long elapsed = (System.currentTimeMillis() - start);
                        // Each pass takes at least 300 ms. For example, a frame fetched in 120 ms
                        // is followed by a 180 ms sleep.
                        if (elapsed < 300)
                            sleep(300 - elapsed);
                    } while (true);
                } catch(InterruptedException interruptedException){
                    // Thread is being interrupted.
                    return;
                } catch(Exception e){
                    // Other errors are reported, and the outer loop starts draining again. Only an
                    // interrupt ends the method.
                    postOnError(e);
                }
            }
        }

        /**
         * Fetches a buffer, resizes it and saves it, using dimensions divided by scaleFactor. For
         * example, 1280x720 with factor 2 gives 640x360. The resizer must have been built with the
         * same width, height and factor.
         */
        private NV21Image getNextImage(Nv21Resizer resizer, int scaleFactor) throws InterruptedException, ImageLoadingFailedException {
            ByteBuffer buffer = getNextBuffer(true);

            ByteBuffer resizedBuffer = resizer.resize(buffer);

            saveImageBufferNV21(
                    width / scaleFactor,
                    height / scaleFactor,
                    orientation,
                    areaOfInterest,
                    resizedBuffer);

            return new NV21Image(resizedBuffer, width / scaleFactor, height / scaleFactor, orientation);
        }

        private NV21Image getNextKeyFrame() throws InterruptedException, ImageLoadingFailedException {

            // The flag is set only while this worker is blocked waiting for the frame. The finally
            // block clears it even if loading fails.
            isWaitingKeyFrame = true;
            try {
                ByteBuffer buffer = getNextBuffer(false);

                saveImageBufferNV21(
                        width,
                        height,
                        orientation,
                        areaOfInterest,
                        buffer);

                return new NV21Image(buffer, width, height, orientation);
            } finally {
                isWaitingKeyFrame = false;
            }
        }

        /**
         * Copies all four vertices of each area into one flat array of 4 * areaCount points, area
         * by area. The copies keep the values from before later in-place changes, so two snapshots
         * of the same areas can be compared point by point.
         */
        private Point[] createSnapshot(MocrTextAreasOnPhoto areas) {
            Point[] result = new Point[areas.getTextAreas().size() * 4];
            int k = 0;
            for (MocrTextAreaOnPhoto area : areas.getTextAreas())
                for (int i = 0; i < 4; i++)
                    result[k++] = new Point(area.getQuadrangleVertex(i));
            return result;
        }

        /**
         * Does nothing until a key snapshot exists. For the same areas object, as judged by
         * hashCode, only the latest snapshot is refreshed. A different object first folds the
         * accumulated shift into dX and dY, then becomes the new key.
         */
        public void updateKey(MocrTextAreasOnPhoto areas) {
            synchronized (this) {
                if (keyPoints != null) {

                    if (areas.hashCode() == keyHash) {
                        lastPoints = createSnapshot(areas);
                        Log.v("FRAME", "UPDATE " + lastPoints[0].toString());
                    } else {
                        calculateKeyFrameTransform();
                        // key frame switched
                        keyPoints = createSnapshot(areas);
                        keyHash = areas.hashCode();
                        Log.v("FRAME", "UPDATE (!) " + keyPoints[0].toString());
                    }
                }
            }
        }

        /**
         * Returns the average displacement, using integer division that truncates toward zero. For
         * example, key (0,0),(10,0) and areas (3,1),(14,2) give sums 7 and 3, so the result is
         * (3,1). Both arrays must have the same length, and a non-empty key is needed to avoid
         * dividing by zero.
         */
        private Point calculateShift(Point[] key, Point[] areas) {
            int dx = 0;
            int dy = 0;
            for (int i = 0; i < key.length; i++) {
                Point p0 = key[i];
                Point p1 = areas[i];
                dx += (p1.x - p0.x);
                dy += (p1.y - p0.y);
            }

            return new Point(dx / key.length, dy / key.length);
        }

        /**
         * Returns the largest squared distance between matching points, or 0 for empty arrays.
         * Squaring avoids a square root, so callers compare against squared thresholds.
         */
        private int calculateMaxSqrShift(Point[] key, Point[] areas){
            int max = 0;
            for (int i = 0; i < key.length; i++) {
                Point p0 = key[i];
                Point p1 = areas[i];
                int dx = (p1.x - p0.x);
                int dy = (p1.y - p0.y);

                int v = dx * dx + dy * dy;
                if (v > max)
                    max = v;
            }
            return max;
        }

        /**
         * Adds the average shift from the key snapshot to the last snapshot into dX and dY. It
         * then clears both snapshots so a new key can be taken. This runs under the worker's lock,
         * like updateKey.
         */
        private void calculateKeyFrameTransform() {
            synchronized (this) {
                Point pkey = null;
                if (keyPoints != null && lastPoints != null) {

                    if (keyPoints.length > 0)
                        pkey = calculateShift(keyPoints, lastPoints);

                    Log.v("FRAME CORRECTED", String.format("dx=%d dy=%d", pkey.x, pkey.y));
                }

                if (pkey != null) {
                    dX += pkey.x;
                    dY += pkey.y;
                }

                keyPoints = null;
                lastPoints = null;
            }
        }

        private void postOnProcessed(
                final TextLine[] lines,
                final MergeConfidenceStatus status,
                final RecognitionManager.RecognitionWarning warning) {

            // With no callback registered, the result is dropped.
            if (TextCaptureService.this.callback == null)
                return;

            final ITextCaptureService.Callback callback =
                (ITextCaptureService.Callback)TextCaptureService.this.callback;

            // Only RecognitionWarning.SmallTextSize is passed on, as TextTooSmall. Every other
            // warning, and null, becomes null.
            final IRecognitionService.Warning resultWarning = warning == null ? null : warning.equals(RecognitionManager.RecognitionWarning.SmallTextSize) ? IRecognitionService.Warning.TextTooSmall : null;
            // The status is mapped by ordinal, so MergeConfidenceStatus and ResultStabilityStatus
            // must list matching constants in the same order. A null status would throw here.
            final IRecognitionService.ResultStabilityStatus resultStabilityStatus = IRecognitionService.ResultStabilityStatus.values()[status.ordinal()];
            // With a surface, the callback runs right away on the worker thread, in step with the
            // frames drawn to that surface. Without one, it is posted to the handler.
            if (surface != null) {
                    callback.onFrameProcessed(
                            lines,
                            resultStabilityStatus,
                            resultWarning);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFrameProcessed(
                                lines,
                                resultStabilityStatus,
                                resultWarning);
                    }
                });
            }
        }
    }

    /**
     * Shrinks NV21 frames by a whole-number factor with RenderScript bicubic resizing. It reuses
     * one output buffer, so each result is overwritten by the next call.
     */
    private class Nv21Resizer {
        private ByteBuffer buffer;

        private ScriptIntrinsicResize scriptIntrinsicResize;
        private Allocation yuvAllocation;
        private Allocation resizedYuvAllocation;

        @TargetApi(20)
        Nv21Resizer(int nv21Width, int nv21Height, int factor) {
            // A factor of 1 or less builds no script, and resize then copies the frame unchanged.
            if (factor > 1) {
                scriptIntrinsicResize = ScriptIntrinsicResize.create(renderScript);

                yuvAllocation = Allocation.createTyped(renderScript,
                        new Type.Builder(renderScript, Element.YUV(renderScript))
                                .setX(nv21Width)
                                .setY(nv21Height)
                                .setYuvFormat(ImageFormat.NV21).create(),
                        Allocation.USAGE_SCRIPT);

                resizedYuvAllocation =  Allocation.createTyped(renderScript,
                        new Type.Builder(renderScript, Element.YUV(renderScript))
                                .setX(nv21Width / factor)
                                .setY(nv21Height / factor)
                                .setYuvFormat(ImageFormat.NV21).create(),
                        Allocation.USAGE_SCRIPT);

                scriptIntrinsicResize.setInput(yuvAllocation);
            }

            // NV21 uses 12 bits per pixel. For example, 1280x720 with factor 2 needs
            // 1280*720*12/8/2/2 = 345600 bytes.
            buffer = ByteBuffer.allocateDirect(nv21Width * nv21Height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 / factor / factor);
        }

        @TargetApi(20)
        ByteBuffer resize(ByteBuffer input) {
            // Input goes into the full-size YUV allocation, is resized bicubically into the
            // smaller allocation, and is copied out into the reused buffer.
            if (scriptIntrinsicResize != null) {
                yuvAllocation.copyFrom(input.array());
                scriptIntrinsicResize.forEach_bicubic(resizedYuvAllocation);
                resizedYuvAllocation.copyTo(buffer.array());
            } else {
                // Copies as many bytes as the output buffer holds, so the input must be at least
                // that long.
                System.arraycopy(input.array(), 0, buffer.array(), 0, buffer.array().length);
            }
            return buffer;
        }
    }

    /**
     * Converts NV21 frames to RGBA with RenderScript and presents them on a Surface. Frames are
     * loaded with copyFrom and shown with copyToSurface.
     */
    class Nv21ToSurfaceWriter {

        private ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB;
        private Allocation yuvAllocation;
        private Allocation rgbaAllocation;
        private ByteBuffer buffer;
        private Surface surface;

        @TargetApi(20)
        Nv21ToSurfaceWriter(Surface surface, int width, int height) {
            scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(
                    renderScript));

            yuvAllocation = Allocation.createTyped(renderScript,
                    new Type.Builder(renderScript, Element.YUV(renderScript))
                        .setX(width)
                        .setY(height)
                        .setYuvFormat(ImageFormat.NV21).create(),
                    Allocation.USAGE_SCRIPT);

            // The RGBA allocation is both a script output and an IO output, which lets it be bound
            // to the surface and sent with ioSend.
            rgbaAllocation = Allocation.createTyped(
                    renderScript,
                    new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                            .setX(width)
                            .setY(height)
                            .create(),
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);

            // Binds the allocation to the surface, so each ioSend posts the current RGBA contents
            // as a new frame.
            rgbaAllocation.setSurface(surface);

            scriptIntrinsicYuvToRGB.setInput(yuvAllocation);
            this.surface = surface;
        }

        void copyFrom(ByteBuffer nv21Image, int width, int height, boolean resize) {
            yuvAllocation.copyFrom(nv21Image.array());
        }

        @TargetApi(20)
        void copyToSurface() {
            // Converts whatever the YUV allocation currently holds, so copyFrom must come first to
            // show a new frame.
            scriptIntrinsicYuvToRGB.forEach(rgbaAllocation);
            rgbaAllocation.ioSend();
        }

        /**
         * Destroys the allocations and the script. The surface is not released here, since it
         * belongs to the caller of setSurface.
         */
        void release() {
            rgbaAllocation.destroy();
            yuvAllocation.destroy();
            scriptIntrinsicYuvToRGB.destroy();
        }
    }
}
