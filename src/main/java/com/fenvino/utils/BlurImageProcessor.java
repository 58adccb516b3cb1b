/*
 * Blurs a mutable ARGB_8888 copy of a bitmap with a separable box blur. One pass averages along
 * rows, then a second pass averages along columns. Each pixel takes the mean of a window of up to
 * 2*radius+1 pixels, cut off at the edges. Also scales a bitmap for use as a large icon.
 */
package com.fenvino.utils;

import android.content.Context;
import android.graphics.Bitmap;

public final class BlurImageProcessor {
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Row pass: pixels within a line are 1 apart and lines start w apart. The column pass
        // swaps both values, stepping by w within a column and starting each column 1 further on.
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pix, int len, int lines, int radius, int step, int lineStep) {
        int[] out = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut off at the line's ends. With radius 2 at i = 0, only k = 0..2
                // count, so n = 3 and edge pixels average fewer neighbours.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = pix[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel, alpha included, is averaged separately and truncated by integer
                // division, so results stay in 0..255.
                out[i] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
            // Written back only after the whole line is averaged, so every window reads the line's
            // values from before this pass.
            for (int i = 0; i < len; i++) {
                pix[base + i * step] = out[i];
            }
        }
    }

    public static Bitmap prepareLargeIcon(Context context, Bitmap bitmap, int height, int width) {
        // The parameters arrive as height, width and are passed on as width, height.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
