/*
 * Drives every Drive job through the page bridge against a test Drive server and reads the last
 * onDriveEvent or onLibraryDrive payload from each call's output. The tests cover consent, create,
 * update and conflict rules keyed on updatedAt, restore, remote comparison, disconnect, the
 * auto-sync switch, library book upload and download, and per-profile separation of Drive state
 * and library. Each test starts from a new app and server, so no state carries between tests.
 */
package com.zalvarex.sejilli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Drive jobs, through the page's bridge against the Drive stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest extends AppRun {
    /**
     * Returns the payload of the last onDriveEvent the call produced, or null if there was none.
     */
    private JSONObject event(String line) throws Exception {
        return last(call(line), "onDriveEvent");
    }

    @Test
    public void connectTakesConsentThenReportsTheAccount() throws Exception {
        // The first connect shows the consent screen; cancelling it gives a status event with
        // connected false.
        assertTrue(call("['connect']").contains("screen: com.google.android.gms.auth.api.identity.CONSENT"));
        JSONObject cancelled = event("['@consent', 'cancel']");
        assertEquals("status", cancelled.getString("type"));
        assertFalse(cancelled.getBoolean("connected"));
        call("['connect']");
        JSONObject connected = event("['@consent', 'ok']");
        assertEquals("connected", connected.getString("type"));
        assertEquals("reader@example.com", connected.getString("email"));
        // Consent is kept: the next call needs no screen.
        assertFalse(call("['checkRemote', 0, true]").contains("screen:"));
    }

    @Test
    public void initShowsStoredStateAndChecksSilentlyWhenConnected() throws Exception {
        assertFalse(event("['init', 0, true]").getBoolean("connected"));
        connect();
        call("['syncNow', '{\"updatedAt\":100}', false, true]");
        String out = call("['init', 100, false]");
        // Searches the raw output, where the JSON inside the quoted string carries escaped quotes;
        // this catches the connected status that init sends before its silent remote check.
        assertTrue(out.contains("connected\\\":true"));
        assertEquals("remote-equal", last(out, "onDriveEvent").getString("type"));
    }

    @Test
    public void syncCreatesThenUpdatesAndStopsAtNewerDriveCopyUnlessForced() throws Exception {
        connect();
        assertEquals("synced", event("['syncNow', '{\"n\":1,\"updatedAt\":100}', false, true]").getString("type"));
        assertEquals("synced", event("['syncNow', '{\"n\":2,\"updatedAt\":200}', false, true]").getString("type"));
        // The Drive copy has updatedAt 200, so a local 150 is older: an unforced sync stops with a
        // conflict carrying the Drive data (n 2), a forced one overwrites it, and restore then
        // returns n 3.
        JSONObject conflict = event("['syncNow', '{\"n\":3,\"updatedAt\":150}', false, true]");
        assertEquals("conflict", conflict.getString("type"));
        assertEquals(2, new JSONObject(conflict.getString("data")).getInt("n"));
        assertEquals("synced", event("['syncNow', '{\"n\":3,\"updatedAt\":150}', true, true]").getString("type"));
        assertEquals(3, new JSONObject(event("['restore']").getString("data")).getInt("n"));
        // A payload that is not JSON gives an error event rather than an upload.
        assertEquals("error", event("['syncNow', 'not json', false, true]").getString("type"));
    }

    @Test
    public void nonInteractiveSyncWithoutConsentReportsNotConnected() throws Exception {
        // Non-interactive and without consent: no screen is shown and the answer is a plain
        // status, not an error.
        String out = call("['syncNow', '{\"updatedAt\":1}', false, false]");
        assertFalse(out.contains("screen:"));
        JSONObject event = last(out, "onDriveEvent");
        assertEquals("status", event.getString("type"));
        assertFalse(event.getBoolean("connected"));
    }

    @Test
    public void restoreGivesTheDriveCopyOrSaysThereIsNone() throws Exception {
        connect();
        JSONObject none = event("['restore']");
        assertEquals("status", none.getString("type"));
        // With no Drive copy, restore answers a status event with no data field.
        assertFalse(none.has("data"));
        call("['syncNow', '{\"notes\":[\"a\"],\"updatedAt\":7}', false, true]");
        JSONObject copy = event("['restore']");
        assertEquals("restore-data", copy.getString("type"));
        assertEquals(7, new JSONObject(copy.getString("data")).getLong("updatedAt"));
    }

    @Test
    public void checkRemoteComparesWithTheDriveCopy() throws Exception {
        connect();
        // Nothing uploaded yet gives remote-none; after uploading updatedAt 200, a local 100 is
        // remote-newer, 300 is remote-older and 200 is remote-equal.
        assertEquals("remote-none", event("['checkRemote', 5, false]").getString("type"));
        call("['syncNow', '{\"updatedAt\":200}', false, true]");
        assertEquals("remote-newer", event("['checkRemote', 100, false]").getString("type"));
        assertEquals("remote-older", event("['checkRemote', 300, false]").getString("type"));
        assertEquals("remote-equal", event("['checkRemote', 200, false]").getString("type"));
    }

    @Test
    public void disconnectRevokesAndClearsStateButKeepsAutoSync() throws Exception {
        connect();
        call("['setAutoSync', false]");
        JSONObject gone = event("['disconnect']");
        assertFalse(gone.getBoolean("connected"));
        // Disconnect clears the email but keeps the auto-sync switch as it was set, false.
        assertEquals("", gone.getString("email"));
        assertFalse(gone.getBoolean("autoSync"));
        assertFalse(event("['init', 0, true]").getBoolean("connected"));
        // The revoked token is refused with 401, which gives the access-denied message.
        JSONObject denied = event("['syncNow', '{\"updatedAt\":1}', false, true]");
        assertEquals("error", denied.getString("type"));
        assertTrue(denied.getString("message").contains("401"));
    }

    @Test
    public void autoSyncSwitchIsReportedInEveryEvent() throws Exception {
        // Auto-sync starts on, and each change is reported and kept across init calls.
        assertTrue(event("['init', 0, true]").getBoolean("autoSync"));
        assertFalse(event("['setAutoSync', false]").getBoolean("autoSync"));
        assertFalse(event("['init', 0, true]").getBoolean("autoSync"));
        assertTrue(event("['setAutoSync', true]").getBoolean("autoSync"));
    }

    @Test
    public void libraryBookGoesUpThenIsReplacedAndComesBack() throws Exception {
        connect();
        // The book is written straight into the main profile's folder, bypassing pick and
        // download.
        File book = host.activity.getFilesDir().toPath().resolve("library/main/b1.pdf").toFile();
        book.getParentFile().mkdirs();
        Files.copy(pdf("one.pdf", 1).toPath(), book.toPath());
        assertTrue(last(call("['uploadLibraryBook', 'b1']"), "onLibraryDrive").getBoolean("ok"));
        byte[] second = Files.readAllBytes(pdf("three.pdf", 3).toPath());
        Files.write(book.toPath(), second);
        // The second upload replaces the Drive copy with the three-page file; after the local copy
        // is deleted, download must bring back that version, checked by size and by the listed
        // page count.
        assertTrue(last(call("['uploadLibraryBook', 'b1']"), "onLibraryDrive").getBoolean("ok"));
        call("['deleteBook', 'b1']");
        assertTrue(last(call("['downloadLibraryBook', 'b1']"), "onLibraryDrive").getBoolean("ok"));
        assertEquals("= " + second.length + "\n", call("['fileSize', 'b1']"));
        assertTrue(call("['listLocal']").contains("\"pages\":3"));
        // A book that was never uploaded cannot be downloaded, so ok is false.
        assertFalse(last(call("['downloadLibraryBook', 'other']"), "onLibraryDrive").getBoolean("ok"));
    }

    @Test
    public void profilesKeepTheirOwnDriveStateAndLibrary() throws Exception {
        call("['setProfile', 'main']");
        connect();
        call("['setAutoSync', false]");
        // The download URL names a file in the test folder, which the test server serves.
        call("['downloadUrl', 'b1', 'https://download-relay.example/" + pdf("book.pdf", 1).getName() + "']");
        call("['setProfile', 'second']");
        // A new profile starts unconnected, with auto-sync on and an empty library, while main
        // keeps its consent, switch and book.
        JSONObject second = event("['init', 0, true]");
        assertFalse(second.getBoolean("connected"));
        assertTrue(second.getBoolean("autoSync"));
        assertEquals("= {}\n", call("['listLocal']"));
        call("['setProfile', 'main']");
        JSONObject main = event("['init', 0, true]");
        assertTrue(main.getBoolean("connected"));
        assertFalse(main.getBoolean("autoSync"));
        assertTrue(call("['listLocal']").contains("b1"));
    }
}
