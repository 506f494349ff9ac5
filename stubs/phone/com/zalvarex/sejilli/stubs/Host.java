/*
 * Stand-in for the phone and the page's script around MainActivity: it starts the activity under
 * Robolectric, calls the page's bridge as the script would, one JSON array a line (a bridge
 * method's name, then its arguments), and reports what comes back: the returned value, every
 * script that the app evaluates in the page, toasts, the activities that the app starts, and the
 * screens that it opens for a result. Those screens are answered by lines of their own:
 * ["@pick", "/path/book.pdf"] (or ["@pick"] to cancel) for the document picker, and
 * ["@consent", "ok"] or ["@consent", "cancel"] for Google's consent screen.
 * The phone's HTTP stack takes PATCH, which the JDK's refuses; enablePatch lets it through.
 *
 * Start: Host <account email> <relay folder>, reading standard input until it ends; it starts the
 * Drive stand-in server and stops it at the end.
 */
package com.zalvarex.sejilli.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import com.zalvarex.sejilli.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class Host {
    private static final String PICKER = "com.zalvarex.sejilli.stubs.picker";

    public final MainActivity activity;
    public final ShadowPageWebView webView;
    private final Object bridge;
    private int scriptsSeen;
    private int toastsSeen;
    private Integer pickerRequest;
    private ShadowActivity.IntentForResult consentRequest;

    public Host() {
        enablePatch();
        Robolectric.setupContentProvider(PickedFiles.class, PICKER);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone's storage is this machine's disk.
        File disk = activity.getFilesDir();
        ShadowStatFs.registerStats(disk, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
        WebView view = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = Shadow.extract(view);
        bridge = webView.getJavascriptInterface("Android");
        settle();
        report();
    }

    /** Runs one input line and answers with what came back, one item a line. */
    public String call(String line) throws Exception {
        JSONArray a = new JSONArray(line);
        String name = a.getString(0);
        StringBuilder out = new StringBuilder();
        if (name.equals("@pick")) {
            if (pickerRequest == null) return "no document picker is open\n";
            Intent picked = a.length() > 1
                    ? new Intent().setData(new Uri.Builder().scheme("content").authority(PICKER)
                            .path(new File(a.getString(1)).getAbsolutePath()).build()) : null;
            int code = pickerRequest;
            pickerRequest = null;
            shadowOf(activity).callOnActivityResult(code, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        } else if (name.equals("@consent")) {
            if (consentRequest == null) return "no consent screen is open\n";
            ShadowActivity.IntentForResult screen = consentRequest;
            consentRequest = null;
            boolean ok = "ok".equals(a.optString(1));
            shadowOf(activity).callOnActivityResult(screen.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    ok ? screen.intent : null);
        } else {
            Method m = Arrays.stream(bridge.getClass().getMethods())
                    .filter(x -> x.getName().equals(name) && x.getParameterCount() == a.length() - 1)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no bridge call " + line));
            Object[] args = new Object[a.length() - 1];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                Object v = a.get(i + 1);
                if (types[i] == long.class) args[i] = a.getLong(i + 1);
                else if (types[i] == int.class) args[i] = a.getInt(i + 1);
                else if (types[i] == boolean.class) args[i] = a.getBoolean(i + 1);
                else args[i] = v == JSONObject.NULL ? null : String.valueOf(v);
            }
            Object value = m.invoke(bridge, args);
            if (m.getReturnType() != void.class) out.append("= ").append(value).append('\n');
        }
        settle();
        return out.append(report()).toString();
    }

    /** Runs the UI thread and the app's worker threads until nothing is left to do. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            for (String helper : new String[]{"drive", "library"}) {
                try {
                    Object h = field(activity, helper);
                    ((ExecutorService) field(h, "io")).submit(() -> { }).get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (!main.isIdle());
    }

    /** What is new since the last report: scripts, toasts, started activities and open screens. */
    private String report() {
        StringBuilder out = new StringBuilder();
        while (scriptsSeen < webView.scripts.size()) out.append(webView.scripts.get(scriptsSeen++)).append('\n');
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            shadow.getNextStartedActivity();
            if (forResult.requestCode < 0) {
                out.append(started(forResult.intent));
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(forResult.intent.getAction())) {
                pickerRequest = forResult.requestCode;
                out.append("screen: document picker for ").append(forResult.intent.getType())
                        .append(" (answer [\"@pick\", \"/path/book.pdf\"] or [\"@pick\"])\n");
            } else {
                consentRequest = forResult;
                out.append("screen: ").append(forResult.intent.getAction())
                        .append(" (answer [\"@consent\", \"ok\"] or [\"@consent\", \"cancel\"])\n");
            }
        }
        return out.toString();
    }

    /** A started activity, and what its content URI opens to through the ContentResolver. */
    private String started(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent shown = inner != null ? inner : intent;
        Uri uri = shown.getData() != null ? shown.getData() : shown.getParcelableExtra(Intent.EXTRA_STREAM);
        StringBuilder out = new StringBuilder("started: ").append(intent.getAction());
        if (inner != null) out.append(" of ").append(inner.getAction());
        out.append(' ').append(uri).append(" flags=0x").append(Integer.toHexString(shown.getFlags())).append('\n');
        if (uri != null && "content".equals(uri.getScheme())) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                byte[] bytes = in.readAllBytes();
                out.append("opens: ").append(bytes.length).append(" bytes starting ")
                        .append(new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.ISO_8859_1)).append('\n');
            } catch (Exception e) {
                out.append("opens: ").append(e).append('\n');
            }
        }
        return out.toString();
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The phone's HTTP stack sends PATCH; the JDK's takes it once it is in its list of methods. */
    public static void enablePatch() {
        try {
            Field f = HttpURLConnection.class.getDeclaredField("methods");
            f.setAccessible(true);
            String[] methods = (String[]) f.get(null);
            if (!Arrays.asList(methods).contains("PATCH")) methods[Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document picker's side: serves the file whose absolute path is the URI's path. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File f = new File(uri.getPath());
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (f.isFile()) c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The session the start command runs: standard input to the bridge, answers to standard output. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                try {
                    System.out.print(host.call(line));
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                System.out.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        DriveServer server = DriveServer.start(args.length > 0 ? args[0] : "reader@example.com",
                new File(args.length > 1 ? args[1] : "."));
        Result result;
        try {
            result = JUnitCore.runClasses(Session.class);
        } finally {
            server.stop();
        }
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
