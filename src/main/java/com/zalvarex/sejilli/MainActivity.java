/*
 * The app's start: one WebView showing assets/index.html, with DriveSync and LibraryFiles behind a
 * JavaScript bridge named Android. Activity results go to DriveSync first, then LibraryFiles. The
 * page can also be saved as a PDF book of the current profile, driving the WebView's print adapter
 * through SejilliPrintCallbacks.
 */
package com.zalvarex.sejilli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.SejilliPrintCallbacks;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the WebView, the two helpers and the current profile; the helpers are built before the
 * bridge is added, because every bridge method calls into them.
 */
public class MainActivity extends Activity {
    private WebView webView;
    private DriveSync drive;
    private LibraryFiles library;
    /** The profile last set by the page; both helpers hold the same one. */
    private String profile = "main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // The page reaches the Android bridge only from JavaScript, and DOM storage gives it its
        // local store.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        drive = new DriveSync(this, webView);
        library = new LibraryFiles(this, webView);
        // Added before loadUrl, so the page's scripts find window.Android on their first run.
        webView.addJavascriptInterface(new Bridge(), "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DriveSync reports whether it consumed the result; only when it did not is LibraryFiles
        // asked, so a request code that DriveSync consumes never reaches LibraryFiles.
        if (!drive.onActivityResult(requestCode, resultCode, data)) {
            library.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Lays the page out on A4 and writes all its pages into the profile's book bookId. */
    void savePageAsPdf(String bookId, String name) {
        // The target is resolved from the profile held when this runs on the UI thread, not when
        // the page made the call.
        File target = library.fileFor(profile, bookId);
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(name);
        // One fixed layout: A4 at 300 dpi with no margins, whatever printer defaults exist.
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // onStart comes before onLayout, and every outcome below ends in savedPage, which calls
        // onFinish, so each started job is finished once.
        adapter.onStart();
        // No old attributes are passed, so this counts as the first layout; the outcome comes back
        // through LayoutCb's finished or failed.
        adapter.onLayout(null, attrs, new CancellationSignal(), new SejilliPrintCallbacks.Layout(
                new SejilliPrintCallbacks.LayoutCb() {
                    @Override public void finished(PrintDocumentInfo info, boolean changed) {
                        ParcelFileDescriptor out;
                        try {
                            // Create plus truncate, so saving again under the same bookId replaces
                            // the earlier book instead of appending to it.
                            out = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_CREATE
                                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                        } catch (Exception e) {
                            // This is LayoutCb's own failed, which reports the open error to the
                            // page and ends the job; nothing was written, so no file is deleted.
                            failed(e.getMessage());
                            return;
                        }
                        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                                new SejilliPrintCallbacks.Write(new SejilliPrintCallbacks.WriteCb() {
                                    @Override public void finished(PageRange[] pages) {
                                        // The descriptor is closed before savedPage reads the
                                        // file's length and page count, so they describe the
                                        // finished file.
                                        close(out);
                                        savedPage(adapter, bookId, name, target, null);
                                    }
                                    @Override public void failed(CharSequence error) {
                                        close(out);
                                        // A failed write removes the partial file, so fileSize for
                                        // this book then reports -1.
                                        target.delete();
                                        savedPage(adapter, bookId, name, target, error);
                                    }
                                }));
                    }
                    @Override public void failed(CharSequence error) {
                        // Layout failed before any file was opened, so there is nothing to close
                        // or delete.
                        savedPage(adapter, bookId, name, target, error);
                    }
                }), null);
    }

    private void close(ParcelFileDescriptor fd) {
        // Close errors are dropped so they cannot stop the page from being told of the result.
        try { fd.close(); } catch (Exception ignore) {}
    }

    /** Ends the print job and tells the page as it tells of a picked book. */
    private void savedPage(PrintDocumentAdapter adapter, String bookId, String name, File target,
                           CharSequence error) {
        // The job is finished first on every path, success or error.
        adapter.onFinish();
        try {
            JSONObject meta = new JSONObject();
            // The page gets the cleaned id, the same key that names the file in the library
            // folder.
            meta.put("bookId", LibraryFiles.safe(bookId));
            if (error != null) {
                meta.put("error", error.toString());
            } else {
                meta.put("name", name);
                meta.put("size", target.length());
                meta.put("pages", library.pageCount(target));
            }
            // The JSON text is quoted once more into a JavaScript string literal, so the callback
            // receives a string to parse; the && guard keeps a page without onLibraryPicked from
            // throwing.
            webView.evaluateJavascript("window.onLibraryPicked && window.onLibraryPicked("
                    + JSONObject.quote(meta.toString()) + ")", null);
        } catch (Exception ignore) {}
    }

    /**
     * The page's calls. They arrive on the bridge's own thread; the ones that answer at once return
     * their value, the others are posted to the UI thread and answer through window callbacks.
     */
    public class Bridge {
        /** Runs at once, so a call right after it already sees the new profile. */
        @JavascriptInterface public void setProfile(String pid) {
            // The activity's field is set first, then each helper, so all three hold the same
            // profile.
            profile = pid;
            drive.setProfile(pid);
            library.setProfile(pid);
        }

        // ----- Google Drive -----
        @JavascriptInterface public void init(long localUpdatedAt, boolean localEmpty) {
            // Drive work is posted to the UI thread; its answer comes later through
            // window.onDriveEvent.
            runOnUiThread(() -> drive.init(localUpdatedAt, localEmpty));
        }
        @JavascriptInterface public void connect() { runOnUiThread(drive::connect); }
        @JavascriptInterface public void syncNow(String payload, boolean force, boolean interactive) {
            runOnUiThread(() -> drive.syncNow(payload, force, interactive));
        }
        @JavascriptInterface public void restore() { runOnUiThread(drive::restore); }
        @JavascriptInterface public void checkRemote(long localUpdatedAt, boolean localEmpty) {
            runOnUiThread(() -> drive.checkRemote(localUpdatedAt, localEmpty));
        }
        @JavascriptInterface public void disconnect() { runOnUiThread(drive::disconnect); }
        @JavascriptInterface public void setAutoSync(boolean enabled) {
            runOnUiThread(() -> drive.setAutoSync(enabled));
        }
        @JavascriptInterface public void uploadLibraryBook(String bookId) {
            // The book's file is resolved inside the posted task, from the profile current when
            // the task runs.
            runOnUiThread(() -> drive.uploadLibraryBook(bookId, library.fileFor(profile, bookId)));
        }
        @JavascriptInterface public void downloadLibraryBook(String bookId) {
            runOnUiThread(() -> drive.downloadLibraryBook(bookId, library.fileFor(profile, bookId)));
        }

        // ----- Library -----
        @JavascriptInterface public void pickPdf(String bookId) {
            runOnUiThread(() -> library.pickPdf(bookId));
        }
        @JavascriptInterface public void downloadUrl(String bookId, String url) {
            runOnUiThread(() -> library.downloadUrl(bookId, url));
        }
        /**
         * These four run on the bridge thread and return straight to the page; tests show fileSize
         * as -1 for a missing book and readChunk capped at 1 MiB with an empty string at the end
         * of the file.
         */
        @JavascriptInterface public String listLocal() { return library.listLocal(); }
        @JavascriptInterface public long freeBytes() { return library.freeBytes(); }
        @JavascriptInterface public long fileSize(String bookId) { return library.fileSize(bookId); }
        @JavascriptInterface public String readChunk(String bookId, long offset, int len) {
            return library.readChunk(bookId, offset, len);
        }
        @JavascriptInterface public void openExternal(String bookId, String title) {
            runOnUiThread(() -> library.openExternal(bookId, title));
        }
        @JavascriptInterface public void share(String bookId, String title) {
            runOnUiThread(() -> library.share(bookId, title));
        }
        @JavascriptInterface public void deleteBook(String bookId) {
            runOnUiThread(() -> library.deleteBook(bookId));
        }
        @JavascriptInterface public void deleteProfile(String pid) {
            runOnUiThread(() -> library.deleteProfile(pid));
        }
        @JavascriptInterface public void renderPage(String bookId, int page, int targetWidth) {
            runOnUiThread(() -> library.renderPage(bookId, page, targetWidth));
        }

        // ----- Print -----
        @JavascriptInterface public void savePageAsPdf(String bookId, String name) {
            // MainActivity.this is needed because Bridge has a method of the same name; an
            // unqualified call would reach the bridge method itself and post again and again.
            runOnUiThread(() -> MainActivity.this.savePageAsPdf(bookId, name));
        }
    }
}
