// Stand-in for the maker's recognition engine (not served): an NV21 frame (luminance plane, then
// interleaved V and U at half resolution).
package com.mitavik.mobile.ocr4;

import java.nio.ByteBuffer;

public class NV21Image {
    public final ByteBuffer buffer;
    final int width;
    final int height;
    final int orientation;

    public NV21Image(ByteBuffer buffer, int width, int height, int orientation)
            throws ImageLoadingFailedException {
        if (width <= 0 || height <= 0 || buffer.capacity() < width * height * 3 / 2)
            throw new ImageLoadingFailedException("NV21 buffer of " + buffer.capacity()
                    + " bytes does not hold a " + width + "x" + height + " frame");
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    int luminance(int x, int y) {
        return buffer.get(y * width + x) & 0xFF;
    }

    /**
     * The pixel's colour packed as the engine packs it: red in the low byte, then green, blue.
     */
    int color(int x, int y) {
        int uv = width * height + (y / 2) * width + (x / 2) * 2;
        int lum = luminance(x, y);
        int v = (buffer.get(uv) & 0xFF) - 128;
        int u = (buffer.get(uv + 1) & 0xFF) - 128;
        return clamp(lum + 1.402 * v) | clamp(lum - 0.344 * u - 0.714 * v) << 8
                | clamp(lum + 1.772 * u) << 16;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
