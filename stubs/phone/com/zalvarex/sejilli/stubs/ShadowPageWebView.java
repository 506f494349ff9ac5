/*
 * Stand-in for the phone's WebView under Robolectric: Robolectric's WebView runs no script and
 * keeps only the last one evaluated, and has no print adapter. This shadow records every script
 * that the app evaluates in the page, and gives a print adapter that lays the page out on one page
 * and writes a real PDF of it, with what the WebView loaded, through Apache PDFBox.
 */
package com.zalvarex.sejilli.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /** Every script evaluated in the page, oldest first. */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        String loaded = getLastLoadedUrl();
        return new PrintDocumentAdapter() {
            private PrintAttributes.MediaSize media;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                media = newAttributes.getMediaSize();
                if (cancel != null && cancel.isCanceled()) callback.onLayoutCancelled();
                else if (media == null) callback.onLayoutFailed("no media size");
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                if (cancel != null && cancel.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                // Media sizes are in thousandths of an inch, PDF in points of 1/72 inch.
                PDRectangle size = new PDRectangle(media.getWidthMils() * 72f / 1000, media.getHeightMils() * 72f / 1000);
                try (PDDocument doc = new PDDocument()) {
                    PDPage page = new PDPage(size);
                    doc.addPage(page);
                    try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                        text.beginText();
                        text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                        text.newLineAtOffset(36, size.getHeight() - 48);
                        text.showText(String.valueOf(loaded));
                        text.endText();
                    }
                    doc.save(new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
