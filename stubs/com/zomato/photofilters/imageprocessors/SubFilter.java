// Stand-in for the photo filter library (com.zomato.photofilters): one step of a filter, working on ARGB pixels in place.
package com.zomato.photofilters.imageprocessors;

public interface SubFilter {
    void process(int[] pixels);

    /** Rounds a channel value and keeps it within 0..255. */
    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
