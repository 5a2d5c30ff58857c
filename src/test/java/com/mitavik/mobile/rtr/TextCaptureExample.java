/*
 * Runs a text capture service end to end under Robolectric. It tries Engine.load only to print the
 * verdict, builds an EngineImpl directly, then submits one drawn frame every 50 ms and prints each
 * processed frame until six have been reported or 30 seconds pass.
 */
package com.mitavik.mobile.rtr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.mitavik.mobile.ocr4.MocrEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's example (not part of mvn test): reads the text of -Dexample.text ('|' starts a new
 * line), drawn on NV21 frames, and prints what each processed frame reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TextCaptureExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A refusal is only printed; the run carries on with the engine built directly below.
            Engine.load(context, "license.key");
        } catch (Engine.LicenseException e) {
            System.out.println("Engine.load refused: " + e.getMessage());
        }
        // Behind the licence check: the engine stand-in made directly.
        EngineImpl engine = new EngineImpl(context, new MocrEngine(context));
        // A one-element array, so the anonymous callback can raise a count that the loop reads; a
        // plain local would have to be effectively final.
        final int[] frames = {0};
        ITextCaptureService service = engine.createTextCaptureService(new ITextCaptureService.Callback() {
            @Override
            public void onFrameProcessed(TextLine[] lines, IRecognitionService.ResultStabilityStatus status,
                    IRecognitionService.Warning warning) {
                System.out.println("frame " + ++frames[0] + ": " + status + (warning == null ? "" : " " + warning));
                // A null result means nothing was found and prints no lines.
                for (TextLine line : lines == null ? new TextLine[0] : lines)
                    System.out.println("  \"" + line.Text + "\" " + Arrays.toString(line.Quadrangle));
            }

            @Override
            public void onError(Exception e) {
                System.out.println("error: " + e);
            }
        });
        // split takes a regex, so the '|' separator must be escaped.
        byte[] frame = Nv21Frames.draw(System.getProperty("example.text", "HELLO WORLD").split("\\|"));
        service.start(Nv21Frames.WIDTH, Nv21Frames.HEIGHT, 0, null);
        long end = System.currentTimeMillis() + 30000;
        while (frames[0] < 6 && System.currentTimeMillis() < end) {
            service.submitFrame(frame);
            Thread.sleep(50);
            // Runs the callbacks posted to the main looper on this thread; without it, posted
            // results and errors would never arrive and only the 30-second limit would end the
            // loop.
            shadowOf(getMainLooper()).idle();
        }
        // Joins the worker before the test ends.
        service.stop();
    }
}
