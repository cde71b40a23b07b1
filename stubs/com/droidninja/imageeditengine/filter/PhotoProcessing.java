// Stand-in for the image-edit engine's PhotoProcessing: applies a named colour filter to a copy of a bitmap's pixels.
package com.droidninja.imageeditengine.filter;

import android.graphics.Bitmap;
import com.droidninja.imageeditengine.model.ImageFilter;

public class PhotoProcessing {
    /** 4x5 colour matrices (rows r, g, b, a; columns r, g, b, a, offset) by filter name. */
    private static float[] matrix(String name) {
        switch (name == null ? "" : name) {
            case "Grayscale": return new float[]{.299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, 0, 0, 0, 1, 0};
            case "Sepia": return new float[]{.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0};
            case "Invert": return new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0};
            case "Warm": return new float[]{1.1f, 0, 0, 0, 10, 0, 1, 0, 0, 0, 0, 0, .9f, 0, 0, 0, 0, 0, 1, 0};
            case "Cool": return new float[]{.9f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1.1f, 0, 10, 0, 0, 0, 1, 0};
            case "Bright": return new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 40, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0};
            case "Contrast": return new float[]{1.4f, 0, 0, 0, -51, 0, 1.4f, 0, 0, -51, 0, 0, 1.4f, 0, -51, 0, 0, 0, 1, 0};
            default: return null;
        }
    }

    /** Returns a filtered copy of bitmap; an unknown filter name gives an unchanged copy. */
    public static Bitmap filterPhoto(Bitmap bitmap, ImageFilter filter) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        float[] m = matrix(filter == null ? null : filter.filterName);
        if (m != null) {
            for (int i = 0; i < px.length; i++) {
                int c = px[i], a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255, out = 0;
                for (int row = 0; row < 4; row++) {
                    int o = row * 5, v = clamp(m[o] * r + m[o + 1] * g + m[o + 2] * b + m[o + 3] * a + m[o + 4]);
                    out |= v << (row == 3 ? 24 : 16 - row * 8);
                }
                px[i] = out;
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(px, 0, w, 0, 0, w, h);
        return result;
    }

    private static int clamp(float v) { return Math.max(0, Math.min(255, Math.round(v))); }
}
