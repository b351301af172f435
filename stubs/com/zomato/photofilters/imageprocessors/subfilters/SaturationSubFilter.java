// Stand-in for the photo filter library (com.zomato.photofilters): blends each pixel with its luminance gray; level 0 gives gray, 1 leaves it.
package com.zomato.photofilters.imageprocessors.subfilters;

import static com.zomato.photofilters.imageprocessors.SubFilter.clamp;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubFilter implements SubFilter {
    private final float level;

    public SaturationSubFilter(float level) {
        this.level = level;
    }

    /**
     * Edits a pixel array in place; the library's version takes a Bitmap and returns the processed
     * Bitmap.
     */
    @Override
    public void process(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = Color.red(p);
            int g = Color.green(p);
            int b = Color.blue(p);
            float gray = 0.299f * r + 0.587f * g + 0.114f * b;
            pixels[i] = Color.argb(Color.alpha(p),
                    clamp(gray + level * (r - gray)),
                    clamp(gray + level * (g - gray)),
                    clamp(gray + level * (b - gray)));
        }
    }
}
