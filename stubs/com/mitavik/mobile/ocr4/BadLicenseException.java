// Stand-in for the maker's recognition engine (not served): thrown when the engine refuses a licence.
package com.mitavik.mobile.ocr4;

public class BadLicenseException extends Exception {
    public BadLicenseException(String message) {
        super(message);
    }
}
