/*
 * Stores each profile's PDF books in app-private storage and serves them to a WebView page. Books
 * come from the system document picker or from an HTTPS download, are checked against a size cap
 * and opened with PdfRenderer to test them, then saved as library/<profile>/<book>.pdf. Copying,
 * downloading and page rendering run on one background thread, and each result returns as a JSON
 * string passed to a window callback on the UI thread. The profile set by setProfile picks the
 * folder for every later call. Picking takes two steps: pickPdf records the book and opens the
 * picker, and the host activity must forward its result to onActivityResult.
 */
package com.zalvarex.sejilli;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LibraryFiles {
    // سقف 200 ميغا لكل كتاب
    private static final long MAX_BYTES = 200L * 1024 * 1024;
    // هامش فراغ 20 ميغا يبقى على الهاتف بعد النسخ
    private static final long HEADROOM = 20L * 1024 * 1024;

    /**
     * One worker thread, so copies, downloads and renders run one at a time in the order they were
     * queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final WebView webView;
    /**
     * Book id for the picker opened by pickPdf, already run through safe(), and read back in
     * onActivityResult.
     */
    private String pendingBookId;
    /**
     * Folder name of the current profile, which stays main until setProfile is called.
     */
    private String profileId = "main";

    /**
     * Request code by which onActivityResult recognises the picker's result.
     */
    static final int REQ_PICK_PDF = 3001;

    public LibraryFiles(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setProfile(String pid) {
        profileId = safe(pid);
    }

    // تنظيف المعرّف من رموز المسارات (حماية من ../)
    static String safe(String id) {
        if (id == null) return "main";
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // so ../a b becomes ___a_b and the id cannot add dots or separators to a path.
        return id.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    public File dirFor(String pid) {
        File d = new File(new File(activity.getFilesDir(), "library"), safe(pid));
        // Created on first use, so later listing and writes find the folder.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public File fileFor(String pid, String bookId) {
        // Both parts pass through safe(), so a raw id from the page maps to one file inside the
        // profile folder.
        return new File(dirFor(pid), safe(bookId) + ".pdf");
    }

    // ===== اختيار ملف PDF للكتاب (يُستدعى من الواجهة) =====
    public void pickPdf(String bookId) {
        pendingBookId = safe(bookId);
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("application/pdf");
        try {
            // With no app to handle the picker, the page still gets onLibraryPicked with an error,
            // so it is not left waiting.
            activity.startActivityForResult(it, REQ_PICK_PDF);
        } catch (Exception e) {
            toast("ما لكيت تطبيق لاختيار الملفات");
            sendPicked(null, "ما لكيت تطبيق لاختيار الملفات");
        }
    }

    // يرجع true إذا النتيجة تخصّنا
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the activity can route them elsewhere.
        if (requestCode != REQ_PICK_PDF) return false;
        // A cancel or empty result is sent as the error cancelled and still counts as handled.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            sendPicked(null, "cancelled");
            return true;
        }
        Uri uri = data.getData();
        // Copied into a local before the task is queued, so a later pickPdf cannot redirect this
        // copy.
        final String bookId = pendingBookId;
        io.execute(() -> {
            // Defaults used when the provider gives no name or size; a size of -1 means unknown.
            String name = "كتاب.pdf";
            long size = -1;
            File opened = null;
            try {
                try (Cursor c = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int si = c.getColumnIndex(OpenableColumns.SIZE);
                        if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
                    }
                }
                // فلتر الحجم قبل النسخ
                if (size > MAX_BYTES) {
                    sendPicked(null, "الملف أكبر من 200 ميغابايت، اختر نسخة أصغر");
                    return;
                }
                StatFs fs = new StatFs(activity.getFilesDir().getPath());
                long free = fs.getAvailableBytes();
                // The file plus the headroom must fit: with 100 MB free, a 90 MB book gives 90 >
                // 80 and is refused.
                if (size > 0 && size > free - HEADROOM) {
                    sendPicked(null, "مساحة الهاتف لا تكفي لهذا الكتاب");
                    return;
                }
                // Overwrites any earlier file for this book in the current profile.
                File target = fileFor(profileId, bookId);
                long copied = 0;
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(target)) {
                    opened = target;
                    if (in == null) throw new Exception("no stream");
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        copied += n;
                        // The count is checked before writing, so a chunk that passes 200 MB is
                        // never written. The partial file is closed and removed, and the later
                        // automatic close does nothing more.
                        if (copied > MAX_BYTES) {
                            out.close();
                            target.delete();
                            sendPicked(null, "الملف أكبر من 200 ميغابايت، اختر نسخة أصغر");
                            return;
                        }
                        out.write(buf, 0, n);
                    }
                }
                // Opening the copy with PdfRenderer is the validity test, and a file it cannot
                // open is deleted.
                int pages = pageCount(target);
                if (pages < 0) {
                    target.delete();
                    sendPicked(null, "هذا الملف ليس PDF صالحاً");
                    return;
                }
                JSONObject meta = new JSONObject();
                meta.put("bookId", bookId);
                meta.put("name", name);
                meta.put("size", copied);
                meta.put("pages", pages);
                // quote turns the JSON text into a JavaScript string literal, so the page receives
                // a string to parse. Size is the byte count actually copied.
                sendJs("window.onLibraryPicked && window.onLibraryPicked(" + JSONObject.quote(meta.toString()) + ")");
            } catch (Exception e) {
                // A copy that fails once the target is open leaves no empty or partial book.
                if (opened != null) opened.delete();
                sendPicked(null, "فشل نسخ الكتاب إلى المكتبة");
            }
        });
        // Returns true at once; the outcome arrives later through the callback.
        return true;
    }

    // عدد الصفحات، -1 إذا الملف مو PDF سليم
    public int pageCount(File f) {
        // Any exception, such as one for a corrupt or non-PDF file, maps to -1, and both resources
        // close on their own.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(pfd)) {
            return r.getPageCount();
        } catch (Exception e) {
            return -1;
        }
    }

    // ===== تنزيل كتاب من رابط إلى مكتبة الحساب =====
    public void downloadUrl(String bookId, String rawUrl) {
        // The id is cleaned once here; the profile is read when the task runs.
        final String bid = safe(bookId);
        io.execute(() -> {
            File dest = fileFor(profileId, bid);
            boolean written = false;
            try {
                URL u = new URL(rawUrl);
                String host = u.getHost();
                // حماية: نسمح فقط بروابط https من مضيفات معروفة
                if (!"https".equals(u.getProtocol())
                        || !("drive.google.com".equals(host)
                        || "download-relay.example".equals(host)
                        || "drive.usercontent.google.com".equals(host))) {
                    throw new Exception("bad host");
                }
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(30000);
                c.setReadTimeout(120000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
                int code = c.getResponseCode();
                // Only status 200 is accepted. A declared length over the cap fails before any
                // byte is written, while an unknown length of -1 is left to the loop check.
                if (code != 200) throw new Exception("http");
                if (c.getContentLengthLong() > MAX_BYTES) throw new Exception("too big");
                byte[] head = new byte[5];
                long total = 0;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    written = true;
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) {
                        // Keeps the first five bytes for the %PDF- signature check after the
                        // download.
                        if (total < 5) System.arraycopy(buf, 0, head, (int) total, (int) Math.min(n, 5 - total));
                        total += n;
                        if (total > MAX_BYTES) throw new Exception("too big");
                        out.write(buf, 0, n);
                    }
                }
                // The file must pass two checks: its first bytes must read %PDF-, and PdfRenderer
                // must open it.
                if (!"%PDF-".equals(new String(head, "US-ASCII"))) throw new Exception("not pdf");
                int pages = pageCount(dest);
                if (pages < 0) throw new Exception("not pdf");
                JSONObject meta = new JSONObject();
                meta.put("bookId", bid);
                meta.put("size", total);
                meta.put("pages", pages);
                sendJs("window.onLibraryDownloaded && window.onLibraryDownloaded(" + JSONObject.quote(meta.toString()) + ")");
            } catch (Exception e) {
                // A failure once the file is open removes what was written, while one before it
                // leaves an earlier copy of the book as it was; each sends onLibraryDownloaded
                // with bookId and an error in place of size and pages.
                if (written && dest.exists()) dest.delete();
                try {
                    JSONObject err = new JSONObject();
                    err.put("bookId", bid);
                    err.put("error", "تعذر تنزيل الكتاب، تحقق من الإنترنت وحاول مجدداً");
                    sendJs("window.onLibraryDownloaded && window.onLibraryDownloaded(" + JSONObject.quote(err.toString()) + ")");
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Every call here passes null meta, so the payload holds only the error.
     */
    private void sendPicked(JSONObject meta, String error) {
        try {
            if (meta == null) meta = new JSONObject();
            if (error != null) meta.put("error", error);
            sendJs("window.onLibraryPicked && window.onLibraryPicked(" + JSONObject.quote(meta.toString()) + ")");
        } catch (Exception ignore) {}
    }

    // ===== فهرس ملفات الكتب الموجودة =====
    public String listLocal() {
        JSONObject root = new JSONObject();
        try {
            File d = dirFor(profileId);
            // listFiles returns null if the folder cannot be read, which leaves the result empty.
            File[] fs = d.listFiles((dir, n) -> n.endsWith(".pdf"));
            if (fs != null) {
                for (File f : fs) {
                    // The key is the file name without its .pdf ending, that is, the cleaned book
                    // id.
                    String bid = f.getName().replaceAll("\\.pdf$", "");
                    JSONObject m = new JSONObject();
                    m.put("size", f.length());
                    // A file that PdfRenderer cannot open reports 0 pages, not -1.
                    m.put("pages", Math.max(0, pageCount(f)));
                    root.put(bid, m);
                }
            }
        } catch (Exception ignore) {}
        // JSON text keyed by book id, which is {} when nothing is found or on error.
        return root.toString();
    }

    public long freeBytes() {
        try {
            StatFs fs = new StatFs(activity.getFilesDir().getPath());
            return fs.getAvailableBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    // ===== رابط محتوى للملف (فتح خارجي + مشاركة) =====
    private Uri uriFor(String bookId) {
        // المسار يحمل مجلد الحساب ثم ملف الكتاب
        return Uri.parse("content://com.zalvarex.sejilli.library/" + safe(profileId) + "/" + safe(bookId) + ".pdf");
    }

    public void openExternal(String bookId, String title) {
        File f = fileFor(profileId, bookId);
        // A missing book shows a toast, and no chooser opens.
        if (!f.exists()) { toast("ملف الكتاب غير موجود على هذا الهاتف"); return; }
        Uri uri = uriFor(bookId);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(uri, "application/pdf");
        // Gives the chosen viewer read access through the content URI, not the file path.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(it, title));
        } catch (Exception e) {
            toast("ما لكيت قارئ PDF على الهاتف");
        }
    }

    public void share(String bookId, String title) {
        File f = fileFor(profileId, bookId);
        if (!f.exists()) { toast("ملف الكتاب غير موجود على هذا الهاتف"); return; }
        Uri uri = uriFor(bookId);
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("application/pdf");
        // The book goes out as a content URI stream with the read grant below, and the title
        // serves as subject.
        it.putExtra(Intent.EXTRA_STREAM, uri);
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(it, title));
    }

    public void deleteBook(String bookId) {
        File f = fileFor(profileId, bookId);
        if (f.exists()) f.delete();
    }

    public void deleteProfile(String pid) {
        // dirFor makes the folder if it is absent, so an unknown profile still ends with nothing
        // on disk.
        File d = dirFor(pid);
        File[] fs = d.listFiles();
        // Only direct children are removed. Deleting the folder afterwards succeeds only once it
        // is empty.
        if (fs != null) for (File f : fs) f.delete();
        d.delete();
    }

    // ===== توليد صورة صفحة إلى الواجهة (عارض التطبيق) =====
    public void renderPage(final String bookId, final int page, final int targetWidth) {
        io.execute(() -> {
            try {
                File f = fileFor(profileId, bookId);
                if (!f.exists()) throw new Exception("missing");
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer r = new PdfRenderer(pfd)) {
                    int pages = r.getPageCount();
                    // Clamps the page into range: page 50 of a 10-page book renders index 9, and a
                    // negative page renders 0. The index used is returned as page.
                    int idx = Math.max(0, Math.min(page, pages - 1));
                    try (PdfRenderer.Page p = r.openPage(idx)) {
                        // Width stays between 320 and 1600 pixels, and height keeps the page's
                        // ratio, so width 800 on a 612x792 page gives 800*792/612 = 1035.
                        int w = Math.max(320, Math.min(targetWidth, 1600));
                        // Multiplying in long before dividing keeps the fraction until the end,
                        // and Math.max prevents a zero height.
                        int h = Math.max(1, (int) ((long) w * p.getHeight() / p.getWidth()));
                        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        // The white fill keeps the JPEG background white where the page is
                        // transparent.
                        bmp.eraseColor(0xFFFFFFFF);
                        p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 82, bos);
                        // Frees the pixel memory once compression is done.
                        bmp.recycle();
                        JSONObject res = new JSONObject();
                        res.put("bookId", bookId);
                        res.put("page", idx);
                        res.put("pages", pages);
                        // A data URL that the page can use directly as an image source.
                        res.put("img", "data:image/jpeg;base64,"
                                + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                        sendJs("window.onPdfPage && window.onPdfPage(" + JSONObject.quote(res.toString()) + ")");
                    }
                }
            } catch (Exception e) {
                // A missing file or failed render yields bookId and error, with no page or img.
                try {
                    JSONObject err = new JSONObject();
                    err.put("bookId", bookId);
                    err.put("error", "تعذر فتح الكتاب داخل التطبيق");
                    sendJs("window.onPdfPage && window.onPdfPage(" + JSONObject.quote(err.toString()) + ")");
                } catch (Exception ignore) {}
            }
        });
    }

    // ===== قراءة ملف الكتاب على قطع (Base64) للواجهة =====
    public long fileSize(String bookId) {
        File f = fileFor(profileId, bookId);
        // -1 marks a missing file, as distinct from an empty one.
        return f.exists() ? f.length() : -1;
    }

    public String readChunk(String bookId, long offset, int len) {
        File f = fileFor(profileId, bookId);
        // A missing file, negative offset or non-positive length gives an empty string, as
        // reaching the end does.
        if (!f.exists() || offset < 0 || len <= 0) return "";
        int cap = 1024 * 1024; // 1MB سقف لكل قطعة
        // Reads at most len, at most 1 MB, and no more than remains: length 1,500,000, offset
        // 1,000,000 and len 2,000,000 give 1,048,576, then 500,000.
        int n = (int) Math.min(Math.min(len, cap), Math.max(0, f.length() - offset));
        if (n <= 0) return "";
        byte[] buf = new byte[n];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(offset);
            // If the file shrank after its length was read, readFully throws, and the method
            // returns an empty string.
            raf.readFully(buf);
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private void sendJs(final String js) {
        // WebView calls must run on the UI thread, so io tasks post them here; the script's return
        // value is ignored.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private void toast(final String msg) {
        // Posted to the UI thread as well, so the io worker can call it.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}
