/*
 * Robolectric tests drive a text capture service end to end, with the test class itself as the
 * callback. Every result, status, calling thread and error is appended to a synchronized list, and
 * the assertions read those lists afterwards. The service is built over an engine subclass that
 * records what each recognizer build receives and then delegates to the real engine. feed keeps
 * submitting a drawn NV21 frame and idling the main looper until a condition holds, an error
 * arrives or 60 s pass. run wraps feed in start and stop.
 */
package com.mitavik.mobile.rtr;

import static android.os.Looper.getMainLooper;
import static com.mitavik.mobile.rtr.IRecognitionService.ResultStabilityStatus.*;
import static java.util.Collections.nCopies;
import static java.util.Collections.synchronizedList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.mitavik.mobile.ocr4.*;
import com.mitavik.mobile.rtr.IRecognitionService.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TextCaptureServiceTest implements ITextCaptureService.Callback {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These lists are synchronized because results can arrive on the recognition worker thread, as
     * the surface test shows, while the test thread reads them.
     */
    private final List<TextLine[]> lines = synchronizedList(new ArrayList<>());
    private final List<ResultStabilityStatus> statuses = synchronizedList(new ArrayList<>());
    private final List<Thread> threads = synchronizedList(new ArrayList<>());
    private final List<Exception> errors = synchronizedList(new ArrayList<>());
    // Each recognizer's pattern file, custom languages and CJK switch, as handed to the engine.
    private final List<Object[]> recognizers = synchronizedList(new ArrayList<>());
    /**
     * Each test gets a fresh service. Tests that need different engine behaviour replace it
     * through create before starting.
     */
    private ITextCaptureService service = create(new MocrEngine(context) {
        @Override
        public RecognitionManager createRecognitionManager(Set<RecognitionLanguage> languages, String patterns,
                Set<IRecognitionLanguage> userLanguages, boolean verticalCJK, int flags, int options) {
            recognizers.add(new Object[] {patterns, userLanguages, verticalCJK});
            return super.createRecognitionManager(languages, patterns, userLanguages, verticalCJK, flags, options);
        }
    });

    /**
     * Wires the engine into EngineImpl and registers this test as the callback, so every report
     * lands in the lists above.
     */
    private ITextCaptureService create(MocrEngine engine) {
        return new EngineImpl(context, engine).createTextCaptureService(this);
    }

    @Override
    public void onFrameProcessed(TextLine[] found, ResultStabilityStatus status, Warning warning) {
        // found can be null: with recognition off, the first entry is expected to be null.
        lines.add(found);
        statuses.add(status);
        threads.add(Thread.currentThread());
    }

    @Override
    public void onError(Exception e) {
        errors.add(e);
    }

    /** Hands in frames of the text until done, an error or 60 s, running the main looper. */
    private void feed(BooleanSupplier done, String... text) throws InterruptedException {
        byte[] frame = Nv21Frames.draw(text);
        // The same frame is submitted on every pass. The loop's update step idles the main looper,
        // so callbacks posted there run before done is checked again. Any error ends feeding at
        // once instead of waiting for the timeout.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && errors.isEmpty()
                && System.currentTimeMillis() < end; shadowOf(getMainLooper()).idle()) {
            service.submitFrame(frame);
            // A 50 ms pause bounds the loop to about 60000 / 50 = 1200 submissions.
            Thread.sleep(50);
        }
    }

    /**
     * A full start, feed, stop cycle. The last idle delivers anything the service posted to the
     * main looper while stopping.
     */
    private void run(BooleanSupplier done, String... text) throws InterruptedException {
        service.start(Nv21Frames.WIDTH, Nv21Frames.HEIGHT, 0, null);
        feed(done, text);
        service.stop();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Stops once at least results reports have arrived; for example, run(5, ...) waits for five
     * statuses.
     */
    private void run(int results, String... text) throws InterruptedException {
        run(() -> statuses.size() >= results, text);
    }

    /**
     * Reduces the lines to their Text values so that whole results compare as arrays.
     */
    private static Object[] texts(TextLine[] found) {
        return Arrays.stream(found).map(line -> line.Text).toArray();
    }

    @Test
    public void capturesLinesWithRisingStatus() throws Exception {
        // Five reports give frame merging time to move from Tentative to Stable. The fifth report
        // is then checked for both lines in order.
        run(5, "QUICK BROWN FOX", "jumps over lazy dogs");
        assertTrue(statuses.contains(Tentative) && statuses.contains(Stable));
        TextLine[] last = lines.get(4);
        assertArrayEquals(new String[] {"QUICK BROWN FOX", "jumps over lazy dogs"}, texts(last));
        // The first line's point 0 lies left of its point 1, and its point 3 lies above the second
        // line's point 0.
        assertTrue(last[0].Quadrangle[0].x < last[0].Quadrangle[1].x);
        assertTrue(last[0].Quadrangle[3].y < last[1].Quadrangle[0].y);
        // Without a translation dictionary, no per-character info is filled.
        assertNull(last[0].CharInfo);
    }

    @Test
    public void mergingOffReportsEachFrameTentative() throws Exception {
        service.getExtendedSettings().setFrameMergingEnabled(false);
        run(3, "Plain frames");
        // nCopies builds a list of the same length holding only Tentative, so a single Stable
        // report fails the check.
        assertEquals(nCopies(statuses.size(), Tentative), statuses);
        assertEquals("Plain frames", lines.get(2)[0].Text);
    }

    @Test
    public void dictionaryGivesUpperCasedSegmentsWithColours() throws Exception {
        // With the dictionary, each word becomes its own segment: "open" comes back as OFFEN,
        // while the words not translated come back upper-cased.
        service.setTranslationDictionary("English-German.dict");
        run(1, "open door now");
        TextLine[] found = lines.get(0);
        assertArrayEquals(new String[] {"OFFEN", "DOOR", "NOW"}, texts(found));
        assertTrue(found[0].Quadrangle[1].x < found[1].Quadrangle[0].x);
        // Five CharInfo entries match the five letters of OFFEN, and index 4 is its last letter.
        // Its text colour needs blue above red + 60 and below 200. Its background needs red above
        // 220 and blue below 200.
        assertEquals(5, found[0].CharInfo.length);
        int text = found[0].CharInfo[4].Color;
        int background = found[0].CharInfo[4].BackgroundColor;
        assertTrue(Color.blue(text) > Color.red(text) + 60 && Color.blue(text) < 200);
        assertTrue(Color.red(background) > 220 && Color.blue(background) < 200);
    }

    @Test
    public void recognitionOffReportsNotReadyAtMostEvery300ms() throws Exception {
        service.getExtendedSettings().setRecognitionEnabled(false);
        long end = System.currentTimeMillis() + 1500;
        run(() -> System.currentTimeMillis() > end, "Not read");
        // Reports with recognition off are spaced at least 300 ms apart, so 1500 ms allows at most
        // 1500 / 300 + 1 = 6 of them, and the test needs at least 2.
        assertTrue(statuses.size() >= 2 && statuses.size() <= 1500 / 300 + 1);
        assertEquals(nCopies(statuses.size(), NotReady), statuses);
        assertNull(lines.get(0));
    }

    @Test
    public void languagesRebuildRecognizerAndEmptySetIsRefused() throws Exception {
        // A call with no languages is refused with IllegalArgumentException before the service
        // even starts.
        assertThrows(IllegalArgumentException.class, () -> service.setRecognitionLanguage());
        service.start(Nv21Frames.WIDTH, Nv21Frames.HEIGHT, 0, null);
        feed(() -> statuses.size() >= 1, "Languages");
        // Counts builds before the change, so the second feed can wait for a rebuild and for at
        // least two more reports after it.
        int built = recognizers.size();
        service.setRecognitionLanguage(Language.English);
        int reported = statuses.size();
        feed(() -> statuses.size() > reported + 1 && recognizers.size() > built, "Languages");
        service.stop();
        assertTrue(recognizers.size() > built);
        assertEquals("Languages", lines.get(lines.size() - 1)[0].Text);
    }

    @Test
    public void settingsChangedWhileRecognizerIsBuiltRebuildIt() throws Exception {
        // This engine changes the custom languages while the first recognizer is being built. The
        // service must then build once more with the new setting.
        service = create(new MocrEngine(context) {
            @Override
            public RecognitionManager createRecognitionManager(Set<RecognitionLanguage> languages, String patterns,
                    Set<IRecognitionLanguage> userLanguages, boolean verticalCJK, int flags, int options) {
                recognizers.add(new Object[] {patterns});
                // Only the first build changes the setting, so the second build goes through and
                // the count stays at exactly 2.
                if (recognizers.size() == 1)
                    service.getExtendedSettings().setNamedProperty("CustomRecognitionLanguages", "my.rom\nA:1");
                return super.createRecognitionManager(languages, patterns, userLanguages, verticalCJK, flags, options);
            }
        });
        run(1, "Rebuilt");
        assertEquals(2, recognizers.size());
        // The rebuild receives "my", the file name from my.rom without its .rom suffix.
        assertEquals("my", recognizers.get(1)[0]);
    }

    @Test
    public void customLanguagesConfig() throws Exception {
        String[][] wrong = {{"p.rom", "Wrong language config: no language selected or rom file presented"},
                {"p.txt\nA:1", "Wrong patterns file name"},
                {"p.rom\nA:1\nB", "Wrong numbers of tokens in language described in line 2"},
                {"p.rom\nA:x", "Wrong language id described in line 1"},
                {"p.rom\nA:1:Dict", "Wrong language description in line 1"},
                {"p.rom\nA:1\nB:1", "Duplicate language ids"}};
        ITextCaptureService.ExtendedSettings settings = service.getExtendedSettings();
        for (String[] config : wrong)
            assertEquals(config[1], assertThrows(IllegalArgumentException.class,
                    () -> settings.setNamedProperty("CustomRecognitionLanguages", config[0])).getMessage());
        // A value that is not a string is refused as well.
        assertThrows(IllegalArgumentException.class, () -> settings.setNamedProperty("CustomRecognitionLanguages", 5));
        // Two languages with ids 1 and 2, the second marked NoDictionary. The engine gets patterns
        // "my" and a set of two user languages.
        settings.setNamedProperty("CustomRecognitionLanguages", "my.rom\nA:1\nA:2:NoDictionary");
        run(1, "Custom");
        assertEquals("my", recognizers.get(0)[0]);
        assertEquals(2, ((Set<?>) recognizers.get(0)[1]).size());
        // null clears the custom languages. The next build then gets null patterns, null user
        // languages and the CJK vertical switch on.
        settings.setNamedProperty("CustomRecognitionLanguages", null);
        // Cleared so that index 0 refers to the build made after the reset.
        recognizers.clear();
        run(2, "Custom");
        assertArrayEquals(new Object[] {null, null, true}, recognizers.get(0));
    }

    @Test
    public void switchesTurnOffAndOn() throws Exception {
        ITextCaptureService.ExtendedSettings settings = service.getExtendedSettings();
        settings.setCJKVerticalTextEnabled(false);
        settings.setFrameMergingEnabled(false);
        // Turning recognition off and then on leaves it on, so frames are still read. Merging off
        // makes report 1 Tentative, and CJK off reaches the engine as false.
        settings.setRecognitionEnabled(false);
        settings.setRecognitionEnabled(true);
        run(2, "Switches");
        assertEquals(false, recognizers.get(0)[2]);
        assertEquals(Tentative, statuses.get(1));
        assertEquals("Switches", lines.get(1)[0].Text);
    }

    @Test
    public void surfaceGetsWriterAndResultsOnWorkerThread() throws Exception {
        // Starting with a surface set makes the service hold a writer field, which stop clears.
        // Both states are read by reflection.
        service.setSurface(new Surface(new SurfaceTexture(0)));
        service.start(Nv21Frames.WIDTH, Nv21Frames.HEIGHT, 0, null);
        assertNotNull(ReflectionHelpers.getField(service, "writer"));
        feed(() -> statuses.size() >= 2, "On surface");
        service.stop();
        assertNull(ReflectionHelpers.getField(service, "writer"));
        // Callbacks come from a thread whose name starts with RecognitionWorker, not from the test
        // thread.
        assertTrue(threads.get(0).getName().startsWith("RecognitionWorker"));
        assertEquals("On surface", lines.get(0)[0].Text);
    }

    @Test
    public void licenceRefusedAtLoadAndDuringRecognition() throws Exception {
        // Loading with this key file is expected to throw LicenseException.
        assertThrows(Engine.LicenseException.class, () -> Engine.load(context, "license.key"));
        // The merger factory throws BadLicenseException mid-recognition. The service must report
        // it through onError as Engine.LicenseException with the same message.
        service = create(new MocrEngine(context) {
            @Override
            public FullTextFrameMerger getFullTextFrameMerger(String a, String b, String c, String d, String e,
                    FullTextFrameMerger.DataCaptureDocumentType type) throws BadLicenseException {
                throw new BadLicenseException("Licence expired");
            }
        });
        run(1, "Licence");
        assertTrue(errors.get(0) instanceof Engine.LicenseException);
        assertEquals("Licence expired", errors.get(0).getMessage());
    }

    @Test
    public void recognitionErrorsReachCallback() throws Exception {
        // The service is told frames are twice the drawn width, so each submitted buffer is too
        // short and loading fails. feed stops at that first error, because done never holds.
        service.start(Nv21Frames.WIDTH * 2, Nv21Frames.HEIGHT, 0, null);
        feed(() -> false, "Frame too small");
        service.stop();
        assertTrue(errors.get(0) instanceof ImageLoadingFailedException);
        errors.clear();
        // A dictionary file that does not exist surfaces through onError as an IOException.
        service.setTranslationDictionary("missing.dict");
        run(1, "No dictionary");
        assertTrue(errors.get(0) instanceof IOException);
    }

    @Test
    public void debugFramesSavedWithInfo() throws Exception {
        ITextCaptureService.ExtendedSettings settings = service.getExtendedSettings();
        // Unknown property names are refused.
        assertThrows(IllegalArgumentException.class, () -> settings.setNamedProperty("NoSuchProperty", 1));
        File dir = folder.newFolder();
        settings.setNamedProperty(RecognitionService.DEBUG_FRAMES_FOLDER, dir.getPath());
        run(2, "Debug me");
        // An NV21 frame is a full-size luma plane plus chroma at half that size, so its file is
        // width * height * 3 / 2 bytes; for 640x240, that is 230400.
        assertEquals(Nv21Frames.WIDTH * Nv21Frames.HEIGHT * 3 / 2, new File(dir, "frame0001_640x240_0.nv21").length());
        String[] infos = dir.list((d, name) -> name.endsWith(".txt"));
        String info = new String(Files.readAllBytes(new File(dir, infos[0]).toPath()));
        // Each info file must carry a status line starting with MCS_ and the recognized text after
        // "found:".
        assertTrue(info.contains("status: MCS_") && info.contains("found:\nDebug me\n"));
    }
}
