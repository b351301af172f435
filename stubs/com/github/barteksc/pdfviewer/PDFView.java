// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer): a plain view that reads the file's page count with iText, draws no page, and moves between pages on a swipe.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private final GestureDetector gestureDetector;
    private int currentPage;
    private int pageCount;
    private boolean swipeEnabled;
    private boolean swipeHorizontal;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!swipeEnabled) return false;
                float velocity = swipeHorizontal ? velocityX : velocityY;
                float across = swipeHorizontal ? velocityY : velocityX;
                if (Math.abs(velocity) <= Math.abs(across)) return false;
                // Dragging toward the start (left or up) brings the next page.
                showPage(velocity < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void showPage(int page) {
        if (page < 0 || page >= pageCount || page == currentPage) return;
        currentPage = page;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    private void load(File file, int defaultPage) {
        try {
            // Only the page count is read, synchronously with iText, and nothing is rendered; the
            // library decodes the document in the background with Pdfium and draws its pages.
            PdfReader reader = new PdfReader(file.getPath());
            pageCount = reader.getNumberOfPages();
            reader.close();
        } catch (IOException e) {
            // An unreadable file just gives zero pages and no listener call; this Configurator has
            // no onError hook, which the library offers for load failures.
            pageCount = 0;
        }
        currentPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
        if (pageCount > 0 && onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    /** Collects the settings for one file; load() applies them. Fit, snap and spacing change nothing here, as no page is drawn. */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean horizontal;
        private OnPageChangeListener listener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            enableSwipe = enable;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.horizontal = horizontal;
            return this;
        }

        public Configurator pageSnap(boolean snap) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.listener = listener;
            return this;
        }

        public void load() {
            swipeEnabled = enableSwipe;
            swipeHorizontal = horizontal;
            onPageChangeListener = listener;
            PDFView.this.load(file, defaultPage);
        }
    }
}
