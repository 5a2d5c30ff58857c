package com.mitavik.mobile.rtr;

import android.graphics.Rect;

/**
 * A service that recognises NV21 frames on its own worker threads: start it with the frames'
 * geometry, hand in frames, stop it. Results and errors reach the callback.
 */
public interface IRecognitionService {

    interface Callback {
        void onError(Exception e);
    }

    enum Warning {
        TextTooSmall
    }

    /**
     * Mapped from the engine's MergeConfidenceStatus by ordinal: same constants, same order.
     */
    enum ResultStabilityStatus {
        NotReady, Tentative, Verified, Available, TentativelyStable, Stable
    }

    void start(int width, int height, int orientation, Rect areaOfInterest);

    /**
     * Hands in the next NV21 frame. A frame handed in while the workers are busy replaces the one
     * waiting.
     */
    void submitFrame(byte[] frame);

    void stop();
}
