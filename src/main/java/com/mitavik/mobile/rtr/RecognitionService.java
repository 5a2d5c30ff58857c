/*
 * Base of the recognition services. start records the frame geometry, runs doBeforeStart, then
 * starts the workers that doCreateWorker builds. submitFrame puts each frame into one slot guarded
 * by frameLock, and workers take it through getNextBuffer. stop interrupts and joins the workers,
 * then runs doOnStop. Subclasses supply the worker loop and the hooks; they read the shared
 * geometry, and invalidateCounter tells them when to rebuild. Worker errors are posted to the
 * callback on the main thread. While a debug folder is set, every frame a worker takes is saved as
 * raw NV21, and a text file of results can be written beside it.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.mitavik.mobile.ocr4.FrameMergerResult.MergeConfidenceStatus;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs recognition on worker threads. The caller hands in NV21 frames; each worker takes the
 * waiting one, so a frame handed in while all are busy replaces the one not yet taken.
 */
abstract class RecognitionService implements IRecognitionService {

    /**
     * Named property: a folder (path) turns debug frames on, null turns them off.
     */
    static final String DEBUG_FRAMES_FOLDER = "DebugFramesFolder";
    /**
     * One worker: results come in frame order, and with recognition off NotReady stays at about
     * 3.3 a second.
     */
    private static final int WORKERS = 1;

    private final EngineImpl engine;
    protected final IRecognitionService.Callback callback;
    /**
     * Bound to the main looper, so postOnError runs callback.onError on the main thread, not on a
     * worker; the tests run that looper to receive the errors.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The geometry fields are written by start before any worker is started; Thread.start makes
     * these writes visible to the workers, so they must not change while the service runs.
     */
    protected int width;
    protected int height;
    protected int orientation;
    protected Rect areaOfInterest;
    /**
     * The engine's find-text options (RecognitionManager.SEARCH_SMALL_TEXT); none by default.
     */
    protected int findTextExtendedOptions = 0;
    /**
     * Raised by invalidate(); a worker whose copy differs rebuilds its recognizer.
     */
    protected volatile int invalidateCounter = 0;
    /**
     * Debug frames: the id of the frame saved last and of the one merged before; null while off.
     */
    protected volatile String currentImageId;
    /**
     * Not volatile; doBeforeStart resets it to null together with currentImageId.
     */
    protected String prevImageId;

    /**
     * Volatile because setNamedProperty writes it on the caller's thread while workers read it;
     * readers copy it to a local so one frame uses one folder.
     */
    private volatile File debugFolder;
    /**
     * Never reset, so debug frame numbers keep rising across restarts of the same service; the
     * first saved frame is numbered 0001.
     */
    private final AtomicInteger debugFrames = new AtomicInteger();
    private final Object frameLock = new Object();
    /**
     * The single waiting frame, or null when there is none; read and written under frameLock,
     * except the reset in start.
     */
    private byte[] nextFrame;
    /**
     * Null before start and after stop; stop relies on this to return early.
     */
    private Worker[] workers;

    RecognitionService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        this.engine = engine;
        this.callback = callback;
    }

    EngineImpl getEngine() {
        return engine;
    }

    @Override
    public void start(int width, int height, int orientation, Rect areaOfInterest) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.areaOfInterest = areaOfInterest;
        // A frame left from an earlier run may have the old geometry, so it is dropped before
        // workers can take it.
        nextFrame = null;
        // The hook runs before any worker starts, so workers see the state it resets.
        doBeforeStart();
        workers = new Worker[WORKERS];
        for (int i = 0; i < WORKERS; i++) {
            workers[i] = doCreateWorker(i);
            workers[i].start();
        }
    }

    @Override
    public void submitFrame(byte[] frame) {
        // The array is stored, not copied, and ByteBuffer.wrap in getNextBuffer shares it, so
        // rewriting the array after submitting changes the frame a worker reads. notifyAll wakes
        // every waiting worker; those that find the slot already taken wait again.
        synchronized (frameLock) {
            nextFrame = frame;
            frameLock.notifyAll();
        }
    }

    @Override
    public void stop() {
        // Makes stop a no-op when the service never started or was already stopped.
        if (workers == null)
            return;
        // All workers are interrupted before any join, so they wind down together; an interrupt
        // also breaks a worker out of frameLock.wait, which run treats as a normal stop.
        for (Worker worker : workers)
            worker.interrupt();
        try {
            for (Worker worker : workers)
                worker.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag; workers not yet joined are left running, but
            // the array is still cleared and doOnStop still runs.
            Thread.currentThread().interrupt();
        }
        workers = null;
        doOnStop();
    }

    protected abstract Worker doCreateWorker(int index);

    protected void doBeforeStart() {
        currentImageId = null;
        prevImageId = null;
    }

    protected void doOnStop() {
    }

    protected void doInvalidate() {
    }

    /**
     * Synchronized because ++ on a volatile is not atomic; this way every concurrent call raises
     * the counter, and each worker compares it with its own copy.
     */
    protected synchronized void invalidate() {
        invalidateCounter++;
        doInvalidate();
    }

    public void setNamedProperty(String name, Object value) {
        if (!DEBUG_FRAMES_FOLDER.equals(name))
            throw new IllegalArgumentException("Unknown property: " + name);
        // Any object works as the path through toString. The folders are created at once so that
        // workers can write into them.
        debugFolder = value == null ? null : new File(value.toString());
        if (debugFolder != null)
            debugFolder.mkdirs();
    }

    protected RecognitionManager createRecognitionManager(Set<RecognitionLanguage> languages,
            String patternsFile, Set<IRecognitionLanguage> userLanguages, boolean verticalCJK,
            int flags, int extendedOptions) {
        return engine.instance().createRecognitionManager(languages, patternsFile, userLanguages,
                verticalCJK, flags, extendedOptions);
    }

    /**
     * With debug frames on, saves the frame as ID.nv21 and makes ID the currentImageId.
     */
    protected void saveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest,
            ByteBuffer buffer) {
        // Read once, so the null check and the write use the same folder even if the property is
        // cleared meanwhile.
        File folder = debugFolder;
        if (folder == null) {
            // Clearing the id makes attachDebugInfo write nothing for this frame.
            currentImageId = null;
            return;
        }
        // For example, the first 640x240 frame with orientation 0 gives "frame0001_640x240_0";
        // counts above 9999 simply print more digits.
        String id = String.format(Locale.ROOT, "frame%04d_%dx%d_%d",
                debugFrames.incrementAndGet(), width, height, orientation);
        // NV21 holds a full luma plane plus half as many bytes of chroma: 640*240*3/2 = 230400. A
        // shorter buffer makes get throw BufferUnderflowException.
        byte[] bytes = new byte[width * height * 3 / 2];
        // The duplicate shares the bytes but has its own position, so rewinding and reading here
        // leaves the buffer's position untouched for the NV21Image built from it.
        ByteBuffer frame = buffer.duplicate();
        frame.rewind();
        frame.get(bytes);
        // Write failures surface as UncheckedIOException; when thrown inside a worker, run reports
        // it to onError and that worker ends.
        write(new File(folder, id + ".nv21"), bytes);
        currentImageId = id;
    }

    /**
     * Writes ID.txt beside the current frame: previous id, merge status, found and merged texts.
     */
    protected void attachDebugInfo(boolean collectDebugImages, MocrTextAreasOnPhoto found,
            String prevId, MergeConfidenceStatus status, MocrTextAreasOnPhoto merged) {
        File folder = debugFolder;
        String id = currentImageId;
        // Nothing is written while debug frames are off or when saveImageBufferNV21 skipped this
        // frame.
        if (folder == null || id == null)
            return;
        String info = "previous: " + prevId + "\nstatus: " + status
                + "\nsmall text search: " + collectDebugImages
                + "\nfound:\n" + texts(found) + "merged:\n" + texts(merged);
        write(new File(folder, id + ".txt"), info.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null set gives an empty string; otherwise there is one line per text area, each ending in
     * a newline.
     */
    private static String texts(MocrTextAreasOnPhoto areas) {
        StringBuilder result = new StringBuilder();
        if (areas != null)
            for (MocrTextAreaOnPhoto area : areas.getTextAreas())
                result.append(area.getText()).append('\n');
        return result.toString();
    }

    private static void write(File file, byte[] bytes) {
        // FileOutputStream replaces any existing file of that name, and try-with-resources closes
        // it on failure too.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Records the engine's warning for the frame being recognised.
     */
    static class RecognitionCallback implements RecognitionManager.RecognitionCallback {
        /**
         * Stays NoWarning until the engine calls onWarning, and then holds the latest warning.
         */
        RecognitionManager.RecognitionWarning Warning = RecognitionManager.RecognitionWarning.NoWarning;

        @Override
        public void onWarning(RecognitionManager.RecognitionWarning warning) {
            Warning = warning;
        }
    }

    /**
     * Inner class, so each worker reads the service's geometry, frame slot and callback directly.
     */
    abstract class Worker extends Thread {
        protected final int index;

        Worker(int index) {
            // Names run "RecognitionWorker0" onward; the surface test checks this prefix on the
            // thread that delivers results.
            super("RecognitionWorker" + index);
            this.index = index;
        }

        @Override
        public void run() {
            try {
                // An interrupt is the normal stop and is not reported; any other exception ends
                // this worker, which is not restarted, after posting the error.
                doWork();
            } catch (InterruptedException e) {
                // Stopped.
            } catch (Exception e) {
                postOnError(e);
            }
        }

        protected abstract void doWork() throws Exception;

        /**
         * isInterrupted leaves the flag set, so loops can check between steps outside wait and
         * still stop there later.
         */
        protected void checkIsInterrupted() throws InterruptedException {
            if (isInterrupted())
                throw new InterruptedException();
        }

        /**
         * Blocks until a frame is there. With take, the frame is taken, so no other worker gets
         * it and the next call waits for a new one.
         */
        protected ByteBuffer getNextBuffer(boolean take) throws InterruptedException {
            synchronized (frameLock) {
                // The while loop covers spurious wake-ups and the case where another worker took
                // the frame first.
                while (nextFrame == null)
                    frameLock.wait();
                ByteBuffer buffer = ByteBuffer.wrap(nextFrame);
                // Without take, the frame stays in the slot and a later call returns it again at
                // once.
                if (take)
                    nextFrame = null;
                return buffer;
            }
        }

        protected NV21Image getNextImage() throws InterruptedException, ImageLoadingFailedException {
            // Taking the frame first means each frame is saved and recognised once, and a frame
            // that arrives meanwhile waits for the next call.
            ByteBuffer buffer = getNextBuffer(true);
            saveImageBufferNV21(width, height, orientation, areaOfInterest, buffer);
            return new NV21Image(buffer, width, height, orientation);
        }

        protected void postOnError(final Exception e) {
            // With no callback, errors are dropped.
            if (callback == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }
}
