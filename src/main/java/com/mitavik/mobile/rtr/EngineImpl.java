/*
 * Concrete Engine that keeps the Android context and the loaded MocrEngine. It gives services the
 * engine through instance(), and each createTextCaptureService call builds a new service bound to
 * this engine and the given callback.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.MocrEngine;

class EngineImpl extends Engine {
    private final Context context;
    private final MocrEngine engine;

    EngineImpl(Context context, MocrEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    MocrEngine instance() {
        return engine;
    }

    @Override
    public ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback) {
        return new TextCaptureService(context, this, callback);
    }
}
