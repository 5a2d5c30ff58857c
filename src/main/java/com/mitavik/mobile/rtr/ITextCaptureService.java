package com.mitavik.mobile.rtr;

import android.view.Surface;

public interface ITextCaptureService extends IRecognitionService {

    interface Callback extends IRecognitionService.Callback {
        /**
         * lines is null when nothing was found; warning is null when there is none.
         */
        void onFrameProcessed(TextLine[] lines, ResultStabilityStatus status, Warning warning);
    }

    interface ExtendedSettings {
        boolean isRecognitionEnabled();

        void setRecognitionEnabled(boolean value);

        boolean isFrameMergingEnabled();

        void setFrameMergingEnabled(boolean value);

        boolean isCJKVerticalTextEnabled();

        void setCJKVerticalTextEnabled(boolean value);

        void setNamedProperty(String name, Object value);
    }

    void setRecognitionLanguage(Language... languages);

    /**
     * The name of a dictionary among the app's assets, or null for no translation.
     */
    void setTranslationDictionary(String translationDictionaryName);

    /**
     * Set before start; results are then delivered on the worker thread.
     */
    void setSurface(Surface surface);

    ExtendedSettings getExtendedSettings();
}
