/*
 * Stand-in for the phone's PDF renderer (PdfRenderer needs pdfium, which Robolectric lacks): a
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page handing the work to Apache PDFBox. A file
 * that is no PDF fails to open with an IOException, as on the phone.
 */
package com.zalvarex.sejilli.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class},
                new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.renderer = Shadow.extract(owner);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.doc.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() { return index; }

        /** Width and height in points, as the phone gives them. */
        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        /** Draws the whole page over the bitmap's pixels, scaled to fill it (clip and matrix null). */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            int w = dest.getWidth(), h = dest.getHeight();
            int[] pixels = new int[w * h];
            dest.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D g = img.createGraphics();
            new PDFRenderer(renderer.doc).renderPageToGraphics(index, g, w / box().getWidth(), h / box().getHeight());
            g.dispose();
            img.getRGB(0, 0, w, h, pixels, 0, w);
            dest.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
