// Stand-in for the photo filter library (com.zomato.photofilters): adds the brightness value to each channel, kept within 0..255.
package com.zomato.photofilters.imageprocessors.subfilters;

import static com.zomato.photofilters.imageprocessors.SubFilter.clamp;

import android.graphics.Color;

import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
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
                    clamp(Color.red(p) + brightness),
                    clamp(Color.green(p) + brightness),
                    clamp(Color.blue(p) + brightness));
        }
    }
}
