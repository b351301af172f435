// Stand-in for the smart cropper library (me.pqpo.smartcropperlib): has no border detector to build.
package me.pqpo.smartcropperlib;

import android.content.Context;

public final class SmartCropper {
    private SmartCropper() {
    }

    public static void buildImageDetector(Context context) {
    }
}
