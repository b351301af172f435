// Stand-in for the camera2 wrapper (me.aflak.ezcam.EZCam): a plain camera whose picture is the image file named by the system property pdfo.camera.image, else a blank white 640x480 frame.
package me.aflak.ezcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class EZCam {
    public static final String IMAGE_PROPERTY = "pdfo.camera.image";
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    public interface EZCamCallback {
        void onPicture(ImageReader reader);

        void onError(String message);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EZCamCallback callback;
    private int cameraId;
    private ImageReader imageReader;
    private volatile byte[] lastPicture;

    public EZCam(Context context) {
        this.context = context;
    }

    public void selectCamera(int id) {
        cameraId = id;
    }

    public void setEZCamCallback(EZCamCallback callback) {
        this.callback = callback;
    }

    // The stand-in camera has no preview stream, so the preview calls change nothing.
    public void setStopPreviewOnPicture(boolean stop) {
    }

    public void startPreview(SurfaceTexture surface, int width, int height) {
    }

    public void stopPreview() {
    }

    public void resumePreview() {
    }

    public void close() {
    }

    /** Captures a picture and tells the callback on the main looper; the reader it gets is a handle (it holds no image), saveImage writes the picture. */
    public void takePicture() {
        try {
            lastPicture = captureImage();
        } catch (IOException e) {
            post(() -> callback.onError("Camera " + cameraId + ": " + e.getMessage()));
            return;
        }
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(FRAME_WIDTH, FRAME_HEIGHT, ImageFormat.JPEG, 1);
        }
        ImageReader reader = imageReader;
        post(() -> callback.onPicture(reader));
    }

    /** Writes the last picture to a file with the given name in the app's files folder. */
    public File saveImage(ImageReader reader, String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(lastPicture);
        }
        return file;
    }

    private void post(Runnable runnable) {
        if (callback != null) {
            mainHandler.post(runnable);
        }
    }

    private static byte[] captureImage() throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path != null && new File(path).isFile()) {
            return Files.readAllBytes(new File(path).toPath());
        }
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
