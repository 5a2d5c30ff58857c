package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.BadLicenseException;
import com.mitavik.mobile.ocr4.MocrEngine;

/**
 * The library's entry: load the engine with a licence file, then create services from it.
 */
public abstract class Engine {

    public static class LicenseException extends Exception {
        public LicenseException(String message) {
            super(message);
        }
    }

    /**
     * The licence check: the engine decides on the licence file, and a refusal is thrown as
     * LicenseException.
     */
    public static Engine load(Context context, String licenseFileName) throws LicenseException {
        try {
            return new EngineImpl(context, MocrEngine.load(context, licenseFileName));
        } catch (BadLicenseException e) {
            throw new LicenseException(e.getMessage());
        }
    }

    public abstract ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback);
}
