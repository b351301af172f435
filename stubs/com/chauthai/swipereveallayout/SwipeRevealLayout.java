// Stand-in for the swipe-reveal row layout (com.chauthai.swipereveallayout): the first child (the buttons) shows when open, the last child (the content) slides aside; a horizontal drag opens or closes it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private boolean opened;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        close(false);
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        opened = true;
        getChildAt(0).setVisibility(View.VISIBLE);
        slideContent(-getChildAt(0).getWidth(), animate);
    }

    public void close(boolean animate) {
        opened = false;
        getChildAt(0).setVisibility(View.INVISIBLE);
        slideContent(0, animate);
    }

    private void slideContent(float translationX, boolean animate) {
        View content = getChildAt(getChildCount() - 1);
        content.animate().cancel();
        if (animate) {
            content.animate().translationX(translationX).setDuration(200);
        } else {
            content.setTranslationX(translationX);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleDrag(event);
        return true;
    }

    /** Tracks a gesture; once it moves sideways past the touch slop, a drag left opens and a drag right closes. */
    private boolean handleDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // The row snaps open or shut as soon as a sideways move passes the slop, without
                // following the finger, whereas the library drags the content with the finger and
                // settles it on release.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (dx < 0) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                break;
        }
        return dragging;
    }
}
