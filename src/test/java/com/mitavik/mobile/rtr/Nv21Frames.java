/*
 * Test frames for the recognition tests. draw sizes the text to fit a fixed 640x240 picture and
 * returns it in the layout the services take: a luma plane, then interleaved V and U samples at
 * half resolution.
 */
package com.mitavik.mobile.rtr;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws lines of text with Java2D (headless) and converts the picture to an NV21 frame.
 */
final class Nv21Frames {
    static final int WIDTH = 640;
    static final int HEIGHT = 240;
    static final int TEXT_RGB = 0x1E3C8C;
    static final int BACKGROUND_RGB = 0xF0E6B4;

    static byte[] draw(String... lines) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(BACKGROUND_RGB));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new java.awt.Color(TEXT_RGB));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int size = Math.min(40, (HEIGHT - 40) * 2 / 3 / lines.length);
        for (String line : lines)
            size = Math.min(size, size * (WIDTH - 40) / Math.max(1,
                    g.getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, size)).stringWidth(line)));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 20, 20 + size * (3 * i + 2) / 2);
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, gr = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // Luma from the BT.601 weights; the +0.5 rounds instead of truncating.
                nv21[y * WIDTH + x] = (byte) (0.299 * r + 0.587 * gr + 0.114 * b + 0.5);
                // Chroma is sampled from the top-left pixel of each 2x2 block, not averaged.
                if (x % 2 == 0 && y % 2 == 0) {
                    // Each chroma row serves two pixel rows and holds WIDTH bytes (a V,U pair per
                    // two pixels), so an even x is already the pair's offset; NV21 puts V before
                    // U.
                    int vu = WIDTH * HEIGHT + y / 2 * WIDTH + x;
                    // V (Cr) and then U (Cb), offset by 128 and rounded by the extra 0.5.
                    nv21[vu] = (byte) (0.5 * r - 0.419 * gr - 0.081 * b + 128.5);
                    nv21[vu + 1] = (byte) (-0.169 * r - 0.331 * gr + 0.5 * b + 128.5);
                }
            }
        return nv21;
    }
}
