// Stand-in for the photo filter library (com.zomato.photofilters): scales each channel around 128 by the contrast factor.
package com.zomato.photofilters.imageprocessors.subfilters;

import static com.zomato.photofilters.imageprocessors.SubFilter.clamp;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    /**
     * Edits a pixel array in place; the library's version takes a Bitmap and returns the processed
     * Bitmap.
     */
    @Override
    public void process(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p),
                    clamp((Color.red(p) - 128) * contrast + 128),
                    clamp((Color.green(p) - 128) * contrast + 128),
                    clamp((Color.blue(p) - 128) * contrast + 128));
        }
    }
}
