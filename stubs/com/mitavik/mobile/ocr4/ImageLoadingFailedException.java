// Stand-in for the maker's recognition engine (not served): thrown when a frame cannot be read.
package com.mitavik.mobile.ocr4;

public class ImageLoadingFailedException extends Exception {
    public ImageLoadingFailedException(String message) {
        super(message);
    }
}
