package com.zalvarex.sejilli;

import com.zalvarex.sejilli.stubs.DriveServer;
import com.zalvarex.sejilli.stubs.Host;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the app as the start command does, beside the Drive stand-in server, for each test. */
public abstract class AppRun {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    protected DriveServer server;
    protected Host host;

    @Before
    public void startApp() throws Exception {
        server = DriveServer.start("reader@example.com", dir.getRoot());
        host = new Host();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** One page call; single quotes may stand for double ones. */
    protected String call(String line) throws Exception {
        return host.call(line);
    }

    protected void connect() throws Exception {
        call("['connect']");
        call("['@consent', 'ok']");
    }

    /** The payload of the last window.callback(...) script in out, or null. */
    protected static JSONObject last(String out, String callback) throws Exception {
        JSONObject found = null;
        for (String line : out.split("\n")) {
            if (!line.startsWith("window." + callback + " && ")) continue;
            String quoted = line.substring(line.indexOf('(') + 1, line.length() - 1);
            found = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
        }
        return found;
    }

    /** A PDF of the given number of pages in the test's folder. */
    protected File pdf(String name, int pages) throws Exception {
        File f = new File(dir.getRoot(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            doc.save(f);
        }
        return f;
    }
}
