/*
 * Syncs the app's JSON data and its PDF library books with the hidden appDataFolder space of
 * Google Drive on behalf of a WebView page. Each public call stores an operation and its inputs in
 * the pending fields, then asks the Identity authorization client for a token with the Drive
 * appdata scope. When a token arrives, either at once or after the consent screen returns through
 * onActivityResult, onAuthorized runs the matching do-method. Network work runs on one
 * single-thread executor, and results go back to the page as JavaScript callbacks evaluated on the
 * UI thread. The connection flag, last sync time, email and auto-sync switch live in a per-profile
 * SharedPreferences file.
 */
package com.zalvarex.sejilli;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مزامنة بيانات التطبيق مع Google Drive (مجلد appDataFolder).
 * يستخدم Identity Authorization API + Drive REST عبر HttpURL.
 */
public class DriveSync {

    /**
     * The only scope requested, and every Drive query below also restricts itself to
     * spaces=appDataFolder, so this class never sees the user's regular Drive files.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    /**
     * Name of the single backup file; findFile looks it up and createFile creates it, so changing
     * it would make existing backups invisible to findFile.
     */
    private static final String FILE_NAME = "sejilli-backup.json";
    /** رقم طلب التفويض. */
    static final int REQ_AUTH = 2002;

    /**
     * The operation to run once a token is granted; it holds a single value, so a later public
     * call replaces whatever was stored before it.
     */
    private enum Op { CONNECT, SYNC, RESTORE, CHECK, DISCONNECT, LIB_UPLOAD, LIB_DOWNLOAD }

    private final Activity activity;
    private final WebView webView;
    /**
     * Not final because setProfile swaps it; every stored state read goes through it, so
     * setProfile should be called before init to show the right profile's state.
     */
    private SharedPreferences prefs;
    /**
     * One worker thread means sync, restore, check, disconnect and library jobs queue up and never
     * overlap, running in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Written by the public methods and read by onAuthorized and the do-methods; doSync and the
     * library methods copy the values into locals before queuing work.
     */
    private Op pendingOp;
    private String pendingPayload;
    private boolean pendingForce;
    /**
     * Local updatedAt value that doCheck compares against the remote copy's updatedAt.
     */
    private long pendingLocalUpdatedAt;
    private boolean pendingLocalEmpty;

    /** ملف مكتبة الكتب المحلي عند رفع/تنزيل كتاب. */
    private String pendingBookId;
    /**
     * For an upload this is the source PDF; for a download it is the destination path.
     */
    private File pendingBookFile;

    /**
     * The constructor opens the "drive_sync_main" file, which is the same file setProfile picks
     * for a null profile.
     */
    public DriveSync(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // ملف افتراضي؛ يُستبدل عند setProfile.
        this.prefs = activity.getSharedPreferences("drive_sync_main", Activity.MODE_PRIVATE);
    }

    /**
     * يختار ملف تفضيلات حالة الربط حسب اسم الملف التعريفي.
     */
    public void setProfile(String profile) {
        // Every character outside letters, digits and underscore becomes an underscore, so
        // "my-profile 2" maps to "drive_sync_my_profile_2", and "a-b" and "a.b" share one file.
        String safe = profile == null ? "main" : profile.replaceAll("[^A-Za-z0-9_]", "_");
        this.prefs = activity.getSharedPreferences("drive_sync_" + safe, Activity.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // الواجهة العامة
    // ------------------------------------------------------------------

    public void init(long localUpdatedAt, boolean localEmpty) {
        // The status is first shown from the stored flag without any network call; only when that
        // flag is set is a silent CHECK started.
        String email = prefs.getString("email", "");
        sendStatus(connected()
                ? ("متصل بحساب Gmail" + (email.isEmpty() ? "" : ": " + email) + "." + lastSyncText())
                : "غير متصل بحساب Google بعد.");
        if (connected()) {
            // تأكيد الاتصال بصمت + مقارنة بيانات هذا الجهاز بنسخة Drive.
            checkRemote(localUpdatedAt, localEmpty);
        }
    }

    /**
     * Interactive, so a consent screen may open and the operation then continues in
     * onActivityResult.
     */
    public void connect() {
        pendingOp = Op.CONNECT;
        authorize(true);
    }

    /**
     * force skips the newer-remote conflict check in doSync; with interactive false, a needed
     * consent screen is not shown and the account is marked disconnected instead.
     */
    public void syncNow(String payload, boolean force, boolean interactive) {
        pendingOp = Op.SYNC;
        pendingPayload = payload;
        pendingForce = force;
        authorize(interactive);
    }

    /**
     * Interactive, because restoring is always started by the user.
     */
    public void restore() {
        pendingOp = Op.RESTORE;
        authorize(true);
    }

    /**
     * Non-interactive: when consent would be needed it only reports the not-connected status.
     */
    public void checkRemote(long localUpdatedAt, boolean localEmpty) {
        pendingOp = Op.CHECK;
        pendingLocalUpdatedAt = localUpdatedAt;
        pendingLocalEmpty = localEmpty;
        authorize(false);
    }

    /**
     * Non-interactive; if no token can be had without UI, doDisconnect never runs, so only the
     * connected flag is cleared while fileId, lastSync and email stay stored.
     */
    public void disconnect() {
        pendingOp = Op.DISCONNECT;
        authorize(false);
    }

    /** يحفظ مفتاح المزامنة التلقائية. */
    public void setAutoSync(boolean enabled) {
        // The page reads this flag from every event; sendEvent reports true when it was never set.
        prefs.edit().putBoolean("autoSync", enabled).apply();
        sendStatus(enabled
                ? "المزامنة التلقائية مفعّلة." + lastSyncText()
                : "المزامنة التلقائية متوقفة. تكدر تزامن يدوياً بزر «مزامنة الآن».");
    }

    // ---------------- مكتبة الكتب على Drive ----------------

    public void uploadLibraryBook(String bookId, File pdfFile) {
        // Library uploads and downloads always allow the consent screen.
        pendingOp = Op.LIB_UPLOAD; pendingBookId = bookId; pendingBookFile = pdfFile;
        authorize(true);
    }

    public void downloadLibraryBook(String bookId, File destFile) {
        pendingOp = Op.LIB_DOWNLOAD; pendingBookId = bookId; pendingBookFile = destFile;
        authorize(true);
    }

    // ------------------------------------------------------------------
    // التفويض (Identity Authorization API)
    // ------------------------------------------------------------------

    private void authorize(boolean interactive) {
        // The request asks for the appdata scope only.
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
                .build();
        Identity.getAuthorizationClient(activity)
                .authorize(request)
                .addOnSuccessListener(result -> {
                    // A resolution means consent is still needed and no token is available yet.
                    if (result.hasResolution()) {
                        // يحتاج واجهة موافقة من المستخدم.
                        if (interactive && result.getPendingIntent() != null) {
                            // pendingOp stays set here, so onActivityResult can carry on the same
                            // operation; the host activity must forward its results to
                            // onActivityResult for this to work.
                            try {
                                activity.startIntentSenderForResult(
                                        result.getPendingIntent().getIntentSender(),
                                        REQ_AUTH, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                sendError("ما كدرت أفتح شاشة ربط Google. حاول مرة ثانية.");
                            }
                        } else {
                            // The non-interactive path gives up quietly: it clears the flag and
                            // sends a status, not an error.
                            setConnected(false);
                            sendStatus("غير متصل بحساب Google بعد. اضغط «ربط حساب Google» للمزامنة.");
                        }
                    } else {
                        // Consent was already given, so the token is available immediately.
                        onAuthorized(result.getAccessToken());
                    }
                })
                .addOnFailureListener(error -> sendError(
                        "فشل ربط Google"
                        + (error instanceof ApiException
                            ? " (رمز الخطأ " + ((ApiException) error).getStatusCode() + ")" : "")
                        + ". تأكد من إعداد Google Cloud وتفعيل Drive API، ومن الاتصال بالإنترنت."));
    }

    /** يعالج نتيجة شاشة التفويض لطلب REQ_AUTH. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can handle them; true means the
        // result was consumed here.
        if (requestCode != REQ_AUTH) return false;
        // A cancelled screen or missing data produces only a status message, and the pending
        // operation does not run.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                AuthorizationResult result =
                        Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data);
                onAuthorized(result.getAccessToken());
            } catch (ApiException e) {
                sendError("فشل ربط Google (رمز الخطأ " + e.getStatusCode()
                        + "). تأكد من إعداد Google Cloud وتفعيل Drive API.");
            }
        } else {
            sendStatus("ما اكتمل ربط Google. تكدر تحاول مرة ثانية من زر «ربط حساب Google».");
        }
        return true;
    }

    private void onAuthorized(String accessToken) {
        // An empty token ends here with an error and leaves pendingOp as it was.
        if (accessToken == null || accessToken.isEmpty()) {
            sendError("ما حصلت على إذن الوصول إلى Google Drive. حاول الربط مرة ثانية.");
            return;
        }
        // With no stored operation, for example when a consent result arrives after one already
        // ran, the token is treated as a plain CONNECT.
        Op op = pendingOp != null ? pendingOp : Op.CONNECT;
        // جلب بريد Google للعرض أول مرة (شاشة «متصل بحساب Gmail: ...»).
        if (op != Op.CONNECT && op != Op.DISCONNECT && prefs.getString("email", "").isEmpty()) {
            io.execute(() -> fetchAndStoreEmail(accessToken));
        }
        // Cleared before dispatch; the do-methods use the other pending fields, not pendingOp.
        pendingOp = null;
        switch (op) {
            case CONNECT:
                // The flag is set before the job runs, so the connected event already reports
                // connected=true.
                setConnected(true);
                io.execute(() -> {
                    // Runs synchronously inside this job so the message built right after can
                    // include the freshly stored email.
                    fetchAndStoreEmail(accessToken);
                    String email = prefs.getString("email", "");
                    sendEvent("connected", "متصل بحساب Gmail"
                            + (email.isEmpty() ? "" : ": " + email) + "." + lastSyncText(), null);
                });
                break;
            case SYNC: doSync(accessToken); break;
            case RESTORE: doRestore(accessToken); break;
            case CHECK: doCheck(accessToken); break;
            case DISCONNECT: doDisconnect(accessToken); break;
            case LIB_UPLOAD: doLibUpload(accessToken); break;
            case LIB_DOWNLOAD: doLibDownload(accessToken); break;
        }
    }

    // ------------------------------------------------------------------
    // عمليات المزامنة
    // ------------------------------------------------------------------

    private void doSync(String accessToken) {
        // Copying before queuing means a later syncNow cannot change what this already-queued job
        // uploads.
        final String payload = pendingPayload;
        final boolean force = pendingForce;
        sendStatus("جاري المزامنة مع Google Drive…");
        io.execute(() -> {
            try {
                // The payload must be a JSON object; a missing updatedAt counts as 0.
                JSONObject local = new JSONObject(payload);
                long localUpdated = local.optLong("updatedAt", 0);
                String fileId = findFile(accessToken);

                // The conflict check runs only when a remote file exists and force is off.
                // Example: local 1000 and remote 1500 sends a conflict event carrying the remote
                // JSON and uploads nothing; with both at 1500 the upload goes ahead.
                if (fileId != null && !force) {
                    String remoteJson = download(accessToken, fileId);
                    JSONObject remote = new JSONObject(remoteJson);
                    long remoteUpdated = remote.optLong("updatedAt", 0);
                    if (remoteUpdated > localUpdated) {
                        sendEvent("conflict", "نسخة Drive أحدث من بيانات هذا الجهاز.", remoteJson);
                        return;
                    }
                }
                // Creating returns the new file id; updating keeps the existing id.
                if (fileId == null) fileId = createFile(accessToken, payload);
                else updateFile(accessToken, fileId, payload);

                // lastSync is recorded only after a successful upload and feeds lastSyncText in
                // later messages.
                prefs.edit().putString("fileId", fileId)
                        .putLong("lastSync", System.currentTimeMillis()).apply();
                setConnected(true);
                sendEvent("synced", "تمت المزامنة مع Google Drive." + lastSyncText(), null);
            } catch (Exception error) {
                // Any failure, including a payload that is not valid JSON, leaves the stored state
                // unchanged and becomes a user-facing message.
                sendError(syncErrorText(error));
            }
        });
    }

    private void doRestore(String accessToken) {
        // The remote data is not applied here; the JSON text is handed to the page in a
        // restore-data event for it to apply.
        sendStatus("جاري جلب النسخة من Google Drive…");
        io.execute(() -> {
            try {
                String fileId = findFile(accessToken);
                // A missing backup is reported as a status, not as an error.
                if (fileId == null) {
                    sendStatus("ماكو نسخة محفوظة على Google Drive بعد. اضغط «مزامنة الآن» أولاً.");
                    return;
                }
                String json = download(accessToken, fileId);
                setConnected(true);
                sendEvent("restore-data", "لكيت نسخة على Drive." + lastSyncText(), json);
            } catch (Exception error) {
                sendError(syncErrorText(error));
            }
        });
    }

    private void doCheck(String accessToken) {
        io.execute(() -> {
            try {
                String fileId = findFile(accessToken);
                // remote-none tells the page that nothing exists on Drive yet so it can upload its
                // data.
                if (fileId == null) {
                    setConnected(true);
                    sendEvent("remote-none", "متصل بحساب Gmail، وماكو نسخة على Drive بعد. راح تنرفع بياناتك الآن.", null);
                    return;
                }
                String remoteJson = download(accessToken, fileId);
                JSONObject remote = new JSONObject(remoteJson);
                long remoteUpdated = remote.optLong("updatedAt", 0);
                setConnected(true);
                // Three outcomes. With local 2000: remote 2500 gives remote-newer with the remote
                // JSON, 1500 gives remote-older, and 2000 gives remote-equal. A remote file
                // without updatedAt counts as 0, so it is older than any positive local value.
                if (remoteUpdated > pendingLocalUpdatedAt) {
                    sendEvent("remote-newer", "اكو نسخة أحدث على Google Drive.", remoteJson);
                } else if (remoteUpdated < pendingLocalUpdatedAt) {
                    sendEvent("remote-older", "بيانات هذا الجهاز أحدث من نسخة Drive.", null);
                } else {
                    sendEvent("remote-equal", "بياناتك محدّثة مع Google Drive." + lastSyncText(), null);
                }
            } catch (Exception error) {
                sendError(syncErrorText(error));
            }
        });
    }

    private void doDisconnect(String accessToken) {
        io.execute(() -> {
            try {
                // Token revocation is best effort: any failure is ignored so local state is still
                // cleared. The Drive backup file itself is not deleted.
                http("POST", "https://oauth2.googleapis.com/revoke", null,
                        "token=" + URLEncoder.encode(accessToken, "UTF-8"),
                        "application/x-www-form-urlencoded");
            } catch (Exception ignored) {}
            // autoSync is kept, so the user's preference survives a reconnect.
            prefs.edit().remove("fileId").remove("lastSync").remove("email").apply();
            setConnected(false);
            sendStatus("تم قطع اتصال Google. بياناتك على الجهاز ونسخة Drive باقية مثل ما هي.");
        });
    }

    // ---------------- مكتبة الكتب ----------------
    private String libName(String bookId) {
        // Letters, digits, underscore and hyphen are kept and everything else becomes an
        // underscore, so "book 1/2" becomes "sejilli-lib-book_1_2.pdf".
        return "sejilli-lib-" + bookId.replaceAll("[^A-Za-z0-9_\\-]", "_") + ".pdf";
    }

    private void doLibUpload(String accessToken) {
        final String bookId = pendingBookId;
        final File file = pendingBookFile;
        sendStatus("جاري رفع الكتاب إلى Google Drive…");
        io.execute(() -> {
            try {
                // A missing local file is reported through the library callback, like every other
                // outcome of this job.
                if (file == null || !file.exists()) {
                    sendLibEvent(bookId, false, "ملف الكتاب غير موجود على الهاتف");
                    return;
                }
                String name = libName(bookId);
                String existing = findNamed(accessToken, name);
                // A book already uploaded under this name has its content replaced in place, so
                // uploading twice never creates a second copy.
                if (existing != null) {
                    uploadMedia(accessToken, "PATCH",
                            "https://www.googleapis.com/upload/drive/v3/files/" + existing + "?uploadType=media", file);
                } else {
                    // The multipart body has two parts, the JSON metadata that sets the name and
                    // parent, then the raw PDF bytes, separated by this boundary.
                    String boundary = "----SejilliLibBoundary" + System.currentTimeMillis();
                    JSONObject meta = new JSONObject();
                    meta.put("name", name);
                    meta.put("parents", new JSONArray().put("appDataFolder"));
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(20000);
                    // The read timeout is 120 s here against 30 s in http(), leaving room for
                    // large PDFs.
                    conn.setReadTimeout(120000);
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
                    conn.setDoOutput(true);
                    // Chunked streaming sends the file in 64 KiB pieces instead of buffering the
                    // whole PDF in memory to compute a length.
                    conn.setChunkedStreamingMode(65536);
                    try (OutputStream out = conn.getOutputStream()) {
                        String head = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
                                + "\r\n--" + boundary + "\r\nContent-Type: application/pdf\r\n\r\n";
                        out.write(head.getBytes(StandardCharsets.UTF_8));
                        try (InputStream in = new FileInputStream(file)) {
                            byte[] buf = new byte[65536]; int len;
                            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                        }
                        // The final delimiter ends with "--" to close the multipart body.
                        out.write(("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
                    }
                    // Only the status code is checked; the response body is not read.
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) throw new DriveHttpException(code);
                }
                setConnected(true);
                sendLibEvent(bookId, true, "رُفع الكتاب إلى Drive ✅");
            } catch (Exception error) {
                sendLibEvent(bookId, false, syncErrorText(error));
            }
        });
    }

    private void doLibDownload(String accessToken) {
        final String bookId = pendingBookId;
        final File dest = pendingBookFile;
        sendStatus("جاري استرجاع الكتاب من Google Drive…");
        io.execute(() -> {
            try {
                String fileId = findNamed(accessToken, libName(bookId));
                if (fileId == null) {
                    sendLibEvent(bookId, false, "هذا الكتاب غير مرفوع إلى Drive بعد");
                    return;
                }
                // Uses its own connection instead of http() so the binary body is streamed to disk
                // rather than read as text lines.
                HttpURLConnection conn = (HttpURLConnection)
                        new URL("https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media").openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(120000);
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new DriveHttpException(code);
                File parent = dest.getParentFile();
                // Missing parent directories are created before the temporary file is opened.
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Writing to a .tmp file first means dest is only replaced once the whole body has
                // arrived; a failed transfer leaves dest untouched.
                File tmp = new File(dest.getPath() + ".tmp");
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536]; int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                }
                // renameTo reports failure by returning false; the fallback copies the bytes over
                // dest and then removes the temporary file.
                if (!tmp.renameTo(dest)) {
                    // محاولة بديلة عند فشل إعادة التسمية: نسخ الملف ثم حذف المؤقت.
                    try (InputStream in = new FileInputStream(tmp);
                         FileOutputStream out = new FileOutputStream(dest)) {
                        byte[] buf = new byte[65536]; int len;
                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    }
                    tmp.delete();
                }
                setConnected(true);
                sendLibEvent(bookId, true, "استرجع الكتاب من Drive ✅");
            } catch (Exception error) {
                sendLibEvent(bookId, false, syncErrorText(error));
            }
        });
    }

    /** رفع ملف خام (PDF) إلى عنوان معيّن — بلا رأس بيانات وصفية. */
    private void uploadMedia(String accessToken, String method, String url, File file) throws Exception {
        // Sends the raw bytes only, so Drive keeps the file's existing name and parent and just
        // replaces its content.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/pdf");
        conn.setDoOutput(true);
        conn.setChunkedStreamingMode(65536);
        try (OutputStream out = conn.getOutputStream();
             InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536]; int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) throw new DriveHttpException(code);
    }

    /** يبحث عن ملف بالاسم في appData. */
    private String findNamed(String accessToken, String name) throws Exception {
        // The name sits inside single quotes in the query; names from libName contain only
        // letters, digits, underscore, hyphen and dots, so no quote can break it. With several
        // matches, the first id is returned.
        String q = URLEncoder.encode("name='" + name + "' and trashed=false", "UTF-8");
        String url = "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&q=" + q + "&fields=files(id,name)";
        String response = http("GET", url, accessToken, null, null);
        JSONArray files = new JSONObject(response).optJSONArray("files");
        if (files == null || files.length() == 0) return null;
        return files.getJSONObject(0).getString("id");
    }

    /**
     * Library results go to a separate page callback carrying bookId, ok and message, and the same
     * message is also sent as a status event.
     */
    private void sendLibEvent(String bookId, boolean ok, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("bookId", bookId);
            payload.put("ok", ok);
            payload.put("message", message);
            // JSONObject.quote turns the JSON into a JavaScript string literal, so the callback
            // receives text it must parse; the && guard skips the call when the page has not
            // defined the function.
            String js = "window.onLibraryDrive && window.onLibraryDrive(" + JSONObject.quote(payload.toString()) + ")";
            activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
            sendStatus(message);
        } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------
    // طبقة Drive REST
    // ------------------------------------------------------------------

    private String findFile(String accessToken) throws Exception {
        // Same lookup as findNamed for the backup file, also asking for modifiedTime; the first
        // match's id is returned.
        String q = URLEncoder.encode("name='" + FILE_NAME + "' and trashed=false", "UTF-8");
        String url = "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&q=" + q + "&fields=files(id,name,modifiedTime)";
        String response = http("GET", url, accessToken, null, null);
        JSONArray files = new JSONObject(response).optJSONArray("files");
        if (files == null || files.length() == 0) return null;
        return files.getJSONObject(0).getString("id");
    }

    private String download(String accessToken, String fileId) throws Exception {
        // The whole file comes back as one string; http() drops line breaks, which JSON tolerates
        // because raw newlines can only occur between tokens.
        return http("GET", "https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media", accessToken, null, null);
    }

    private String createFile(String accessToken, String json) throws Exception {
        // A multipart/related upload: the first part names the file and puts it in appDataFolder,
        // the second carries the JSON data.
        String boundary = "----IphoneImeiBoundary" + System.currentTimeMillis();
        JSONObject meta = new JSONObject();
        meta.put("name", FILE_NAME);
        meta.put("parents", new JSONArray().put("appDataFolder"));
        String body = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
                + "\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + json
                + "\r\n--" + boundary + "--";
        String response = http("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart",
                accessToken, body, "multipart/related; boundary=" + boundary);
        return new JSONObject(response).getString("id");
    }

    private void updateFile(String accessToken, String fileId, String json) throws Exception {
        // A media upload replaces only the content; the name and parent stay as they were.
        http("PATCH", "https://www.googleapis.com/upload/drive/v3/files/" + fileId + "?uploadType=media",
                accessToken, json, "application/json");
    }

    /**
     * token is null for the revoke call; a body is written only when given, and Content-Type is
     * set only along with it.
     */
    private String http(String method, String url, String token, String body, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        // The read timeout is 30 s, shorter than the library transfers use.
        conn.setReadTimeout(30000);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // Error responses read from getErrorStream, which may return null, hence the null check
        // below.
        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder builder = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
        }
        // The error body is read but then discarded; callers receive only the status code through
        // DriveHttpException.
        if (code < 200 || code >= 300) throw new DriveHttpException(code);
        return builder.toString();
    }

    /** يستخرج رسالة خطأ مفهومة من استثناء HTTP بدلاً من إظهار Exception خامة للمستخدم. */
    private String syncErrorText(Exception error) {
        // 401 and 403 get the access-denied advice, other HTTP codes a generic message with the
        // code, and all non-HTTP failures such as I/O or JSON errors the connectivity message.
        if (error instanceof DriveHttpException) {
            int code = ((DriveHttpException) error).code;
            if (code == 401 || code == 403) {
                return "Google رفض الوصول (رمز " + code
                        + "). تأكد من تفعيل Drive API وإضافة بريدك كمستخدم تجريبي، وبعدها اربط الحساب من جديد.";
            }
            return "فشلت المزامنة مع Drive (رمز " + code + "). حاول مرة ثانية.";
        }
        return "فشلت المزامنة. تأكد من الاتصال بالإنترنت وحاول مرة ثانية.";
    }

    /** جلب بريد حساب Google لإظهاره في حالة الربط. */
    private void fetchAndStoreEmail(String accessToken) {
        try {
            // Uses the Drive about endpoint, which the appdata scope can read, to get the account
            // email.
            String about = http("GET", "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress)", accessToken, null, null);
            JSONObject user = new JSONObject(about).optJSONObject("user");
            String email = "";
            if (user != null) email = user.optString("emailAddress", "");
            // The email is stored only when non-empty and every failure is swallowed, so a failed
            // lookup keeps any earlier value.
            if (!email.isEmpty()) prefs.edit().putString("email", email).apply();
        } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------
    // مساعدات الحالة والأحداث
    // ------------------------------------------------------------------

    private boolean connected() { return prefs.getBoolean("connected", false); }
    /**
     * The flag records the last outcome, not a live token check; init and sendEvent report it as
     * is.
     */
    private void setConnected(boolean connected) { prefs.edit().putBoolean("connected", connected).apply(); }

    private String lastSyncText() {
        long lastSync = prefs.getLong("lastSync", 0);
        // 0 means no successful sync yet, so no text is added.
        if (lastSync == 0) return "";
        // Locale.US keeps the digits ASCII whatever the device language; the time uses the
        // device's default time zone.
        return " آخر مزامنة: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(lastSync)) + ".";
    }

    /**
     * Thin wrappers that send events with no data.
     */
    private void sendStatus(String message) { sendEvent("status", message, null); }
    private void sendError(String message) { sendEvent("error", message, null); }

    /** يرسل حدثاً إلى واجهة HTML عبر window.onDriveEvent(event). */
    private void sendEvent(String type, String message, String data) {
        try {
            // Every event carries the current flag, the email only while connected, and autoSync
            // defaulting to true.
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            payload.put("message", message);
            payload.put("connected", connected());
            payload.put("email", connected() ? prefs.getString("email", "") : "");
            payload.put("autoSync", prefs.getBoolean("autoSync", true));
            // data is added as a string holding JSON text, not as a nested object.
            if (data != null) payload.put("data", data);
            String json = payload.toString();
            String js = "window.onDriveEvent && window.onDriveEvent(" + JSONObject.quote(json) + ")";
            // Events are sent from the worker thread too, so evaluation is posted to the UI
            // thread, where WebView calls must run.
            activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
        } catch (Exception ignored) {}
    }

    /** خطأ HTTP برمزه ليُفهم السبب (مثل 401/403 عند عدم إضافة البريد كمستخدم تجريبي). */
    private static class DriveHttpException extends Exception {
        final int code;
        /**
         * Carries the status code so syncErrorText can choose a message by it.
         */
        DriveHttpException(int code) { super("HTTP " + code); this.code = code; }
    }
}
