// Stand-in for the smart cropper library (me.pqpo.smartcropperlib): an image view with four draggable crop points, over the whole picture at first; crop() cuts out their bounding box.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private Bitmap bitmap;
    // Top-left, top-right, bottom-right, bottom-left, in bitmap pixels.
    private Point[] cropPoints;
    private int draggedPoint = -1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The points always start at the picture's corners here; with auto scan on, the library first
     * tries to place them on the borders it detects.
     */
    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        int right = bitmap.getWidth();
        int bottom = bitmap.getHeight();
        cropPoints = new Point[]{new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)};
        invalidate();
    }

    // There is no border detector, so automatic scanning has nothing to switch.
    public void setAutoScanEnable(boolean enable) {
    }

    /** True when the four points make a convex quadrilateral. */
    public boolean canRightCrop() {
        if (cropPoints == null) return false;
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = cropPoints[i];
            Point b = cropPoints[(i + 1) % 4];
            Point c = cropPoints[(i + 2) % 4];
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            if (cross == 0) return false;
            int s = cross > 0 ? 1 : -1;
            if (sign != 0 && s != sign) return false;
            sign = s;
        }
        return true;
    }

    /** The part of the picture inside the bounding box of the crop points. */
    public Bitmap crop() {
        // Cuts an upright rectangle straight out of the picture, whereas the library warps the
        // four-point area into a rectangle with a perspective transform.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Point p : cropPoints) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * Draws only the outline and point circles; the library also shades the area outside the
     * points and can show a magnifier while a point is dragged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropPoints == null) return;
        float[] view = toView();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(view[2 * i], view[2 * i + 1], view[2 * j], view[2 * j + 1], paint);
            canvas.drawCircle(view[2 * i], view[2 * i + 1], touchRadius / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropPoints == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] view = toView();
                draggedPoint = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(view[2 * i] - event.getX(), view[2 * i + 1] - event.getY()) <= touchRadius) {
                        draggedPoint = i;
                    }
                }
                return draggedPoint >= 0 || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (draggedPoint < 0) break;
                float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
                Matrix inverse = new Matrix();
                getImageMatrix().invert(inverse);
                inverse.mapPoints(point);
                cropPoints[draggedPoint].set(
                        Math.max(0, Math.min(bitmap.getWidth(), Math.round(point[0]))),
                        Math.max(0, Math.min(bitmap.getHeight(), Math.round(point[1]))));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedPoint < 0) break;
                draggedPoint = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The crop points in view coordinates, as x, y pairs. */
    private float[] toView() {
        float[] view = new float[8];
        for (int i = 0; i < 4; i++) {
            view[2 * i] = cropPoints[i].x;
            view[2 * i + 1] = cropPoints[i].y;
        }
        getImageMatrix().mapPoints(view);
        for (int i = 0; i < 4; i++) {
            view[2 * i] += getPaddingLeft();
            view[2 * i + 1] += getPaddingTop();
        }
        return view;
    }
}
