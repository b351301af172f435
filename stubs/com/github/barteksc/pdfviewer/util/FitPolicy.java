// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer): how pages fit the view.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
