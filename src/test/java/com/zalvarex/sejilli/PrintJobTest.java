/*
 * Saves the page as a PDF book through the bridge and checks the result the way a picked book is
 * checked: the onLibraryPicked payload, the listing and page rendering. A Robolectric shadow on
 * WebView swaps in a print adapter that fails its layout or cancels its write, showing that both
 * reach the page as errors and that a cancelled write leaves no file.
 */
package com.zalvarex.sejilli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import com.zalvarex.sejilli.stubs.ShadowPageWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The page saved as a PDF book through SejilliPrintCallbacks. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest extends AppRun {
    @Test
    public void pageIsSavedAsABookThatListsAndRenders() throws Exception {
        // With the default WebView shadow the saved page is a one-page PDF.
        JSONObject saved = last(call("['savePageAsPdf', 'page', 'My page']"), "onLibraryPicked");
        assertEquals("page", saved.getString("bookId"));
        assertEquals("My page", saved.getString("name"));
        assertEquals(1, saved.getInt("pages"));
        assertEquals(1, new JSONObject(call("['listLocal']").substring(2)).getJSONObject("page").getInt("pages"));
        assertFalse(last(call("['renderPage', 'page', 0, 800]"), "onPdfPage").has("error"));
    }

    /** A print adapter whose layout fails, or whose write is cancelled. */
    @Implements(WebView.class)
    public static class BrokenPrint extends ShadowPageWebView {
        /**
         * Static, since Robolectric creates the shadow itself; each call reads the value the test
         * set just before it.
         */
        static boolean failLayout;

        @Implementation
        @Override
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
                    // Either fails with the message the page should receive or finishes with a
                    // bare document info, so the write step runs.
                    if (failLayout) callback.onLayoutFailed("no layout");
                    else callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                                    WriteResultCallback callback) {
                    // Every write is cancelled; the test expects this to reach the page as the
                    // error "cancelled".
                    callback.onWriteCancelled();
                }
            };
        }
    }

    @Test
    @Config(shadows = BrokenPrint.class)
    public void failedLayoutOrCancelledWriteReachesThePage() throws Exception {
        BrokenPrint.failLayout = true;
        assertEquals("no layout", last(call("['savePageAsPdf', 'p', 'P']"), "onLibraryPicked").getString("error"));
        BrokenPrint.failLayout = false;
        assertEquals("cancelled", last(call("['savePageAsPdf', 'p', 'P']"), "onLibraryPicked").getString("error"));
        // The cancelled write deleted its partial file, so the book does not exist.
        assertEquals("= -1\n", call("['fileSize', 'p']"));
    }
}
