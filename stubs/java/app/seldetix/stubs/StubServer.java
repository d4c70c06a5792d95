/*
 * Routes only https URLs to the local server, leaving other protocols to the JVM's default
 * handlers, and handles one request at a time, so concurrent POSTs to one path still get distinct
 * file numbers.
 */
package app.seldetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the hosts the app talks to, which can't be had here: the debug upload sink, the
 * device report endpoint and the update hosts. An HTTP server on 127.0.0.1: GET /HOST/PATH serves
 * the file HOST/PATH from a folder (404 when there is none); POST stores the body as a new
 * numbered file N.txt under uploads/HOST/PATH/, with its x-ref header and query in N.meta beside
 * it, and answers 200. The app's https://HOST/PATH URLs are sent to it by a URL handler that is
 * set once per JVM and reads the current port each time.
 */
public final class StubServer {
    private static final String PORT = "seldetix.stub.port";
    private final HttpServer server;
    private final File www;
    private final File uploads;

    public StubServer(File www, File uploads) throws IOException {
        this.www = www;
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // A system property, not a static field: each Robolectric sandbox has its own statics.
        if (System.getProperty("seldetix.stub.routed") == null) {
            System.setProperty("seldetix.stub.routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + u.getFile())
                            .openConnection();
                }
            });
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int code = 200;
        if ("POST".equals(x.getRequestMethod())) {
            File dir = new File(uploads, path);
            dir.mkdirs();
            int n = 1;
            while (new File(dir, n + ".txt").exists()) n++;
            Files.write(new File(dir, n + ".txt").toPath(), x.getRequestBody().readAllBytes());
            String meta = "x-ref=" + x.getRequestHeaders().getFirst("x-ref") + "\nquery=" + x.getRequestURI().getQuery() + "\n";
            Files.write(new File(dir, n + ".meta").toPath(), meta.getBytes(StandardCharsets.UTF_8));
        } else if (new File(www, path).isFile()) {
            answer = Files.readAllBytes(new File(www, path).toPath());
        } else {
            code = 404;
        }
        x.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(answer);
        }
    }
}
