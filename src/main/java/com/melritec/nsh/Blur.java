/*
 * Blurs a bitmap by running a triangle-weighted moving average along every row and then along
 * every column, which together approximate a Gaussian blur. blurred makes an ARGB_8888 copy, reads
 * its pixels into an int array, and calls line once per row and once per column on that shared
 * array. The same window buffer is reused for every line.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;

final class Blur {
    private Blur() {}

    static Bitmap blurred(Bitmap bitmap, int radius) {
        // The radius is capped at 254. A radius below 1, or an empty bitmap, returns the input
        // bitmap itself rather than a copy.
        radius = Math.min(254, radius);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (radius < 1 || width == 0 || height == 0) return bitmap;
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] window = new int[(radius * 2 + 1) * 4];
        // Rows use step 1 with offset y * width. Columns use step width with offset x, so the
        // vertical pass reads the horizontally blurred values.
        for (int y = 0; y < height; y++) line(pixels, y * width, 1, width, radius, window);
        for (int x = 0; x < width; x++) line(pixels, x, width, height, radius, window);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Index 0 is alpha (bits 24–31), then 1 red, 2 green and 3 blue.
     */
    private static int channel(int pixel, int index) {
        return (pixel >>> (24 - index * 8)) & 0xFF;
    }

    // A triangle-weighted running blur along one row or column, clamping at the edges.
    private static void line(int[] pixels, int offset, int step, int length, int radius, int[] window) {
        int size = radius * 2 + 1, edge = length - 1;
        long[] weighted = new long[4], sum = new long[4], border = new long[4];
        // Samples to the left of the line start are clamped to its first pixel. These are the
        // rising weights 1..radius+1, and sum collects this left half including the centre.
        for (int i = 0; i <= radius; i++) {
            int pixel = pixels[offset];
            for (int c = 0; c < 4; c++) {
                int value = channel(pixel, c);
                window[i * 4 + c] = value;
                weighted[c] += value * (i + 1);
                sum[c] += value;
            }
        }
        // The falling weights radius..1 cover the right half, clamped at the last pixel; border
        // holds their plain total.
        for (int i = 1; i <= radius; i++) {
            int pixel = pixels[offset + Math.min(i, edge) * step];
            for (int c = 0; c < 4; c++) {
                int value = channel(pixel, c);
                window[(i + radius) * 4 + c] = value;
                weighted[c] += value * (radius + 1 - i);
                border[c] += value;
            }
        }
        // The triangle's weights add up to (radius+1)². For radius 1, the weights 1, 2, 1 give 4.
        long kernel = (long) (radius + 1) * (radius + 1);
        int head = radius;
        for (int x = 0; x < length; x++) {
            int pixel = 0;
            for (int c = 0; c < 4; c++) {
                pixel |= (int) (weighted[c] / kernel) << (24 - c * 8);
                // Each sample in the left half, centre included, moves one step further from the
                // next centre, so each one loses one unit of weight.
                weighted[c] -= sum[c];
            }
            pixels[offset + x * step] = pixel;

            // The ring buffer keeps the original samples, which is why writing results back into
            // pixels in place does not disturb later sums.
            int stale = (head + size - radius) % size, entering = pixels[offset + Math.min(x + radius + 1, edge) * step];
            for (int c = 0; c < 4; c++) {
                int value = channel(entering, c);
                sum[c] -= window[stale * 4 + c];
                window[stale * 4 + c] = value;
                border[c] += value;
                weighted[c] += border[c];
            }
            head = (head + 1) % size;
            for (int c = 0; c < 4; c++) {
                sum[c] += window[head * 4 + c];
                border[c] -= window[head * 4 + c];
            }
        }
    }
}
