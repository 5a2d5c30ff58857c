// Stand-in for the maker's recognition engine (not served): finds text by handing the frame's
// luminance plane, as a PGM file, to Debian's tesseract-ocr and reading its TSV output: one text
// area a found line, its colours taken from the frame. Motion correction and colour detection are
// kept to their plainest form.
package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecognitionManager {
    public static final int SEARCH_SMALL_TEXT = 1;
    // A line lower than this, in pixels, is read poorly.
    private static final int SMALL_TEXT_HEIGHT = 16;

    public enum RecognitionWarning {
        NoWarning, SmallTextSize
    }

    public interface RecognitionCallback {
        void onWarning(RecognitionWarning warning);
    }

    private final String languages;
    private final int extendedOptions;

    RecognitionManager(String languages, int extendedOptions) {
        this.languages = languages;
        this.extendedOptions = extendedOptions;
    }

    public boolean isSearchSmallTextModeEnabled() {
        return (extendedOptions & SEARCH_SMALL_TEXT) != 0;
    }

    public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean preview,
            RecognitionCallback callback) throws IOException, InterruptedException {
        File pgm = File.createTempFile("frame", ".pgm");
        try {
            byte[] luminance = new byte[image.width * image.height];
            ByteBuffer frame = image.buffer.duplicate();
            frame.rewind();
            frame.get(luminance);
            try (OutputStream out = new FileOutputStream(pgm)) {
                out.write(("P5\n" + image.width + " " + image.height + "\n255\n").getBytes(
                        StandardCharsets.US_ASCII));
                out.write(luminance);
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", pgm.getPath(), "stdout",
                    "-l", languages, "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            List<String[]> rows = new ArrayList<>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8));
                for (String row; (row = in.readLine()) != null; )
                    rows.add(row.split("\t"));
                if (process.waitFor() != 0)
                    throw new IOException("tesseract failed reading " + languages);
            } finally {
                process.destroy();
            }
            return toAreas(rows, image, callback);
        } finally {
            pgm.delete();
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height,
     * confidence, text. Level 5 rows are words; each letter gets an equal part of its word's box.
     */
    private static MocrTextAreasOnPhoto toAreas(List<String[]> rows, NV21Image image,
            RecognitionCallback callback) {
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String[] row : rows) {
            if (row.length == 12 && row[0].equals("5") && !row[11].trim().isEmpty()) {
                String key = row[2] + "." + row[3] + "." + row[4];
                if (!lines.containsKey(key))
                    lines.put(key, new ArrayList<String[]>());
                lines.get(key).add(row);
            }
        }
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        for (List<String[]> words : lines.values()) {
            StringBuilder text = new StringBuilder();
            List<MocrCharacter> characters = new ArrayList<>();
            Rect line = null;
            for (String[] word : words) {
                int left = Integer.parseInt(word[6]);
                int top = Integer.parseInt(word[7]);
                int width = Integer.parseInt(word[8]);
                int height = Integer.parseInt(word[9]);
                String letters = word[11].trim();
                if (line != null) {
                    text.append(' ');
                    characters.add(character(image, new Rect(line.right, top,
                            Math.max(line.right, left), top + height)));
                    line.union(left, top, left + width, top + height);
                } else {
                    line = new Rect(left, top, left + width, top + height);
                }
                text.append(letters);
                for (int i = 0; i < letters.length(); i++)
                    characters.add(character(image, new Rect(left + i * width / letters.length(),
                            top, left + (i + 1) * width / letters.length(), top + height)));
            }
            if (line.height() < SMALL_TEXT_HEIGHT)
                callback.onWarning(RecognitionWarning.SmallTextSize);
            int[] colors = colors(image, line);
            areas.add(new MocrTextAreaOnPhoto(text.toString(), line,
                    new MocrTextLine(characters), colors[0], colors[1]));
        }
        return new MocrTextAreasOnPhoto(areas);
    }

    private static MocrCharacter character(NV21Image image, Rect box) {
        int[] colors = colors(image, box);
        return new MocrCharacter(box, colors[0], colors[1]);
    }

    /**
     * Splits the box's pixels at their mean luminance: the larger part is the background, the
     * other the text. Returns {text, background}, each averaged and packed as the engine packs.
     */
    private static int[] colors(NV21Image image, Rect box) {
        long sum = 0;
        int count = 0;
        for (int y = Math.max(0, box.top); y < Math.min(image.height, box.bottom); y++)
            for (int x = Math.max(0, box.left); x < Math.min(image.width, box.right); x++) {
                sum += image.luminance(x, y);
                count++;
            }
        if (count == 0)
            return new int[] {0, 0};
        long[][] parts = new long[2][4];
        for (int y = Math.max(0, box.top); y < Math.min(image.height, box.bottom); y++)
            for (int x = Math.max(0, box.left); x < Math.min(image.width, box.right); x++) {
                int color = image.color(x, y);
                long[] part = parts[image.luminance(x, y) * count <= sum ? 0 : 1];
                part[0] += color & 0xFF;
                part[1] += color >> 8 & 0xFF;
                part[2] += color >> 16 & 0xFF;
                part[3]++;
            }
        int background = parts[0][3] > parts[1][3] ? 0 : 1;
        int text = parts[1 - background][3] > 0 ? 1 - background : background;
        return new int[] {average(parts[text]), average(parts[background])};
    }

    private static int average(long[] part) {
        return (int) (part[0] / part[3]) | (int) (part[1] / part[3]) << 8
                | (int) (part[2] / part[3]) << 16;
    }

    /**
     * Colours are taken while finding text already.
     */
    public void detectColorsInTextAreas(MocrTextAreasOnPhoto areas) {
    }

    /**
     * Assumes a still camera: the areas keep their place, so the correction always succeeds.
     */
    public boolean performMotionCorrectionWithContext(NV21Image frame, NV21Image scaledFrame,
            MocrTextAreasOnPhoto areas, boolean keyFrame, int scaleFactor) {
        return true;
    }

    public void performMotionCorrectionSetCurrentFrameAsNewReference() {
    }

    /**
     * Holds nothing to release: each frame runs its own tesseract process.
     */
    public void close() {
    }
}
