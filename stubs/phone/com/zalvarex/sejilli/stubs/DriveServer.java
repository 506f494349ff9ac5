/*
 * Stand-in for Google Drive's REST API, Google's OAuth revoke endpoint and the book download relay:
 * one small HTTPS server on 127.0.0.1:443 that keeps the files of one account's appDataFolder in
 * memory. Requests are told apart by their Host header (www.googleapis.com, oauth2.googleapis.com,
 * download-relay.example), which the JVM's hosts file setting points here. Its key is the
 * self-signed one in the trust store that the JVM is given (javax.net.ssl.trustStore).
 * Drive requests need a Bearer token; one without, or with a revoked token, gets 401.
 */
package com.zalvarex.sejilli.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DriveServer {
    private static final Pattern QUERY_NAME = Pattern.compile("name='([^']*)'");
    private static final Pattern META_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    private static class DriveFile {
        final String id, name;
        volatile byte[] content;
        volatile Instant modified = Instant.now();
        DriveFile(String id, String name, byte[] content) { this.id = id; this.name = name; this.content = content; }
    }

    private final String email;
    private final File relayDir;
    private final Map<String, DriveFile> files = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private HttpsServer server;
    private int nextId = 1;

    /** Starts serving for the account email, with the relay's files from relayDir. */
    public static DriveServer start(String email, File relayDir) throws Exception {
        DriveServer s = new DriveServer(email, relayDir);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Robolectric puts Conscrypt first, whose EC parameters the JDK's own TLS server cannot
        // start with; the server's TLS is made while Conscrypt is set aside.
        java.util.List<Provider> providers = java.util.Arrays.asList(Security.getProviders());
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        SSLContext tls = SSLContext.getInstance("TLS");
        try {
            tls.init(kmf.getKeyManagers(), null, null);
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, providers.indexOf(conscrypt) + 1);
        }
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    private DriveServer(String email, File relayDir) {
        this.email = email;
        this.relayDir = relayDir;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("download-relay.example")) {
                File f = new File(relayDir, new File(path).getName());
                if ("GET".equals(method) && f.isFile()) send(ex, 200, "application/pdf", Files.readAllBytes(f.toPath()));
                else send(ex, 404, "text/plain", "not found".getBytes());
            } else if (host.equals("oauth2.googleapis.com") && path.equals("/revoke") && "POST".equals(method)) {
                String form = new String(body, StandardCharsets.UTF_8);
                revoked.add(URLDecoder.decode(form.replaceFirst("^token=", ""), StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{}".getBytes());
            } else if (host.equals("www.googleapis.com")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || revoked.contains(auth.substring(7))) {
                    send(ex, 401, "application/json", "{\"error\":{\"code\":401}}".getBytes());
                } else {
                    drive(ex, method, path, body);
                }
            } else {
                send(ex, 404, "text/plain", "unknown host".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void drive(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String query = ex.getRequestURI().getQuery();
        if ("GET".equals(method) && path.equals("/drive/v3/about")) {
            json(ex, 200, "{\"user\":{\"emailAddress\":\"" + email + "\"}}");
        } else if ("GET".equals(method) && path.equals("/drive/v3/files")) {
            Matcher m = QUERY_NAME.matcher(query == null ? "" : query);
            String wanted = m.find() ? m.group(1) : null;
            StringBuilder list = new StringBuilder();
            for (DriveFile f : files.values()) {
                if (wanted != null && !wanted.equals(f.name)) continue;
                if (list.length() > 0) list.append(',');
                list.append("{\"id\":\"").append(f.id).append("\",\"name\":\"").append(f.name)
                        .append("\",\"modifiedTime\":\"").append(f.modified).append("\"}");
            }
            json(ex, 200, "{\"files\":[" + list + "]}");
        } else if ("POST".equals(method) && path.equals("/upload/drive/v3/files")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.replaceFirst(".*boundary=", "");
            // ISO-8859-1 keeps one char per byte, so the PDF part comes back unchanged.
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
            Matcher name = META_NAME.matcher(parts.length < 4 ? "" : partContent(parts[1]));
            if (!name.find()) {
                json(ex, 400, "{\"error\":{\"code\":400}}");
                return;
            }
            String id;
            synchronized (this) { id = "file" + nextId++; }
            byte[] content = partContent(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
            files.put(id, new DriveFile(id, name.group(1), content));
            json(ex, 200, "{\"id\":\"" + id + "\"}");
        } else if ("PATCH".equals(method) && path.startsWith("/upload/drive/v3/files/")) {
            DriveFile f = files.get(path.substring("/upload/drive/v3/files/".length()));
            if (f == null) { json(ex, 404, "{\"error\":{\"code\":404}}"); return; }
            f.content = body;
            f.modified = Instant.now();
            json(ex, 200, "{\"id\":\"" + f.id + "\"}");
        } else if ("GET".equals(method) && path.startsWith("/drive/v3/files/") && "alt=media".equals(query)) {
            DriveFile f = files.get(path.substring("/drive/v3/files/".length()));
            if (f == null) json(ex, 404, "{\"error\":{\"code\":404}}");
            else send(ex, 200, "application/octet-stream", f.content);
        } else {
            json(ex, 404, "{\"error\":{\"code\":404}}");
        }
    }

    /** A multipart part is CRLF, its headers, a blank line, the content, then CRLF. */
    private static String partContent(String part) {
        int start = part.indexOf("\r\n\r\n");
        return start < 0 ? "" : part.substring(start + 4, Math.max(start + 4, part.length() - 2));
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
