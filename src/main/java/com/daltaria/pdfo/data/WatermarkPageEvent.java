/*
 * Draws a fixed watermark phrase at the centre of each PDF page as iText finishes that page.
 * setWatermark builds the phrase's font and text once, and onEndPage reuses it on every page, so
 * setWatermark has to be called before the writer emits its first page.
 */
package com.daltaria.pdfo.data;

import com.daltaria.pdfo.data.model.Watermark;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

public class WatermarkPageEvent extends PdfPageEventHelper {
    private Phrase mPhrase;
    private Watermark mWatermark;

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // Page centre, e.g. a 595 by 842 point page spanning 0 to 595 gives x = 297.5 and y = 421.
        float x = (document.getPageSize().getLeft() + document.getPageSize().getRight()) / 2;
        float y = (document.getPageSize().getTop() + document.getPageSize().getBottom()) / 2;
        // Both text and angle come from the stored watermark, so a rotation change only takes
        // effect through setWatermark.
        ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, mPhrase, x, y, mWatermark.getRotationAngle());
    }

    public Watermark getWatermark() {
        return mWatermark;
    }

    public void setWatermark(Watermark watermark) {
        mWatermark = watermark;
        // The phrase is rebuilt here and not in onEndPage, so changing the watermark object's
        // fields afterwards leaves the drawn text and font as they were.
        mPhrase = new Phrase(mWatermark.getWatermarkText(),
                new Font(mWatermark.getFontFamily(),
                        mWatermark.getTextSize(),
                        mWatermark.getFontStyle(),
                        mWatermark.getTextColor()));
    }
}
