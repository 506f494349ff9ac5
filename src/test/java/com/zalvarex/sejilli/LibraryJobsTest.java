/*
 * Runs the library jobs through the page bridge: picking, downloading, listing, free space, sizes,
 * opening and sharing through the content provider, deletion, page rendering and chunked reads.
 * The helpers act as the picker and read the callback payloads, and the output of a
 * value-returning call has the form "= value". Each refused case is also checked to leave no book
 * behind or to keep the earlier file, so callers can count on failures not changing the library.
 */
package com.zalvarex.sejilli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The library jobs, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends AppRun {
    /**
     * A null file answers the document picker with a cancel, which yields the error "cancelled".
     */
    private JSONObject pick(String bookId, File file) throws Exception {
        call("['pickPdf', '" + bookId + "']");
        return last(call(file == null ? "['@pick']" : "['@pick', '" + file + "']"), "onLibraryPicked");
    }

    private JSONObject download(String bookId, String url) throws Exception {
        return last(call("['downloadUrl', '" + bookId + "', '" + url + "']"), "onLibraryDownloaded");
    }

    /** A library book of the given size, written straight into the profile's folder. */
    private File book(String bookId, long size) throws Exception {
        // Makes a file of the requested length with no PDF content, usable only where size and
        // bytes matter, as in readChunk.
        File f = new File(host.activity.getFilesDir(), "library/main/" + bookId + ".pdf");
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(size); }
        return f;
    }

    private int jpegWidth(JSONObject page) throws Exception {
        String img = page.getString("img");
        // The image is a data URL; the Base64 JPEG starts after the first comma.
        byte[] jpeg = Base64.getDecoder().decode(img.substring(img.indexOf(',') + 1));
        return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
    }

    @Test
    public void pickedPdfBecomesABook() throws Exception {
        File file = pdf("Spec.pdf", 2);
        assertTrue(call("['pickPdf', 'b1']").contains("screen: document picker for application/pdf"));
        JSONObject picked = last(call("['@pick', '" + file + "']"), "onLibraryPicked");
        assertEquals("b1", picked.getString("bookId"));
        assertEquals("Spec.pdf", picked.getString("name"));
        assertEquals(file.length(), picked.getLong("size"));
        assertEquals(2, picked.getInt("pages"));
    }

    @Test
    public void pickRefusesCancelNonPdfTooBigAndNoRoom() throws Exception {
        assertEquals("cancelled", pick("b1", null).getString("error"));
        File fake = new File(dir.getRoot(), "fake.pdf");
        java.nio.file.Files.writeString(fake.toPath(), "not a pdf");
        assertTrue(pick("b2", fake).has("error"));
        File big = new File(dir.getRoot(), "big.pdf");
        // One byte over 200 MiB, so the refusal message is expected to mention 200.
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) { raf.setLength(200L * 1024 * 1024 + 1); }
        assertTrue(pick("b3", big).getString("error").contains("200"));
        // Registers a nearly full file system for the files directory, so even a one-page PDF is
        // refused for lack of room.
        ShadowStatFs.registerStats(host.activity.getFilesDir(), 100, 10, 10);
        assertTrue(pick("b4", pdf("ok.pdf", 1)).has("error"));
        // None of the four refused picks left a book in the library.
        assertEquals("= {}\n", call("['listLocal']"));
    }

    @Test
    public void downloadTakesOnlyPdfsOverHttpsFromAllowedHosts() throws Exception {
        String name = pdf("relay.pdf", 3).getName();
        JSONObject got = download("b1", "https://download-relay.example/" + name);
        assertEquals(3, got.getInt("pages"));
        // A file ending in .pdf that holds HTML, to show that the download is refused by content,
        // not by name.
        java.nio.file.Files.writeString(new File(dir.getRoot(), "page.pdf").toPath(), "<html>");
        assertTrue(download("b2", "http://download-relay.example/" + name).has("error"));
        assertTrue(download("b3", "https://elsewhere.example/" + name).has("error"));
        assertTrue(download("b4", "https://download-relay.example/page.pdf").has("error"));
        assertTrue(download("b5", "https://download-relay.example/missing.pdf").has("error"));
        // Drops the "= " prefix; the refused download left no file, so the size is -1.
        assertEquals("-1", call("['fileSize', 'b4']").trim().substring(2));
        // A failed re-download of b1 keeps the earlier file, shown by its unchanged size.
        assertTrue(download("b1", "https://download-relay.example/missing.pdf").has("error"));
        assertEquals("= " + new File(dir.getRoot(), name).length() + "\n", call("['fileSize', 'b1']"));
    }

    @Test
    public void listFreeSpaceAndSize() throws Exception {
        File file = pdf("a.pdf", 4);
        pick("b1", file);
        assertEquals(4, new JSONObject(call("['listLocal']").substring(2)).getJSONObject("b1").getInt("pages"));
        assertTrue(Long.parseLong(call("['freeBytes']").trim().substring(2)) > 0);
        assertEquals("= " + file.length() + "\n", call("['fileSize', 'b1']"));
    }

    @Test
    public void openAndShareHandTheProviderUri() throws Exception {
        File file = pdf("a.pdf", 1);
        pick("b1", file);
        String uri = "content://com.zalvarex.sejilli.library/main/b1.pdf";
        String opened = call("['openExternal', 'b1', 'A']");
        // flags=0x1 is the read-URI grant flag, the only way an outside viewer reaches the
        // unexported provider.
        assertTrue(opened.contains("of android.intent.action.VIEW " + uri + " flags=0x1"));
        // The host opens the URI through the provider and finds the whole file, starting with the
        // PDF header.
        assertTrue(opened.contains("opens: " + file.length() + " bytes starting %PDF-"));
        String shared = call("['share', 'b1', 'A']");
        assertTrue(shared.contains("of android.intent.action.SEND " + uri));
        try (Cursor c = host.activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider's display name is the stored file name, not the title passed to share.
            assertEquals("b1.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A missing book gives a toast instead of an intent.
        assertTrue(call("['openExternal', 'none', 'A']").startsWith("toast: "));
    }

    @Test
    public void deleteBookAndProfile() throws Exception {
        pick("b1", pdf("a.pdf", 1));
        pick("b2", pdf("b.pdf", 1));
        call("['deleteBook', 'b1']");
        assertFalse(call("['listLocal']").contains("b1"));
        // Deleting the profile removes its remaining book b2 as well.
        call("['deleteProfile', 'main']");
        assertEquals("= {}\n", call("['listLocal']"));
    }

    @Test
    public void renderPageClampsPageAndWidth() throws Exception {
        pick("b1", pdf("a.pdf", 3));
        // Page 99 of a three-page book clamps to the last index, 2, and width 10 is raised to 320;
        // below, page -4 clamps to 0 and width 5000 is lowered to 1600.
        JSONObject page = last(call("['renderPage', 'b1', 99, 10]"), "onPdfPage");
        assertEquals(2, page.getInt("page"));
        assertEquals(320, jpegWidth(page));
        page = last(call("['renderPage', 'b1', -4, 5000]"), "onPdfPage");
        assertEquals(0, page.getInt("page"));
        assertEquals(1600, jpegWidth(page));
        assertTrue(last(call("['renderPage', 'none', 0, 800]"), "onPdfPage").has("error"));
    }

    @Test
    public void readChunkCapsAtOneMegabyteAndEndsEmpty() throws Exception {
        book("big", 1_500_000);
        // Asking for 2,000,000 bytes returns 1,048,576; the read from that offset returns the
        // remaining 451,424, and a read at the end gives an empty string.
        String first = call("['readChunk', 'big', 0, 2000000]").substring(2).trim();
        assertEquals(1024 * 1024, Base64.getDecoder().decode(first).length);
        String rest = call("['readChunk', 'big', 1048576, 2000000]").substring(2).trim();
        assertEquals(1_500_000 - 1024 * 1024, Base64.getDecoder().decode(rest).length);
        assertEquals("= \n", call("['readChunk', 'big', 1500000, 10]"));
    }
}
