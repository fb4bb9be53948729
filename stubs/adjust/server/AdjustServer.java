/*
 * Binds to port 0 so the system picks a free loopback port, which getBaseUrl reads back. Each
 * request's parameters come from the query, or from the body for POST, and are URL-decoded; a key
 * without '=' maps to "". They are stored by path under the instance lock, and received returns a
 * copy. The adid is the 32-digit hex MD5 of android_uuid, or of "null" when it is absent.
 */
package adjust.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for Adjust's server, an ad-attribution service that can't be had here: a small HTTP
 * server on 127.0.0.1. Each answer carries an adid made from the android_uuid of the device that
 * asked; /session and /attribution add its attribution, organic since no click reaches this
 * server. It keeps each request's parameters by path, so a caller can read what it received.
 */
public class AdjustServer {
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    public AdjustServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Map<String, String>> received(String path) {
        return List.copyOf(received.getOrDefault(path, List.of()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            received.computeIfAbsent(path, key -> new ArrayList<>()).add(parameters);
        }

        String body = "{\"adid\":\"" + adid(parameters.get("android_uuid")) + "\"";
        if (path.equals("/session") || path.equals("/attribution")) {
            body += ",\"attribution\":{\"tracker_token\":\"organic\",\"tracker_name\":\"Organic\",\"network\":\"Organic\"}";
        }
        byte[] bytes = (body + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The adid this server gives the device with that android_uuid. */
    public static String adid(String androidUuid) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidUuid).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SDK takes its connections as HttpsURLConnection: this one hands each call it makes on
     * to a plain HttpURLConnection, so that the SDK can reach this server.
     */
    public static class Connection extends HttpsURLConnection {
        private final HttpURLConnection http;

        public Connection(URL url) {
            super(url);
            try {
                http = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override public void setRequestMethod(String method) throws ProtocolException { http.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { http.setRequestProperty(key, value); }
        @Override public void setConnectTimeout(int timeout) { http.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { http.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean useCaches) { http.setUseCaches(useCaches); }
        @Override public void setDoInput(boolean doInput) { http.setDoInput(doInput); }
        @Override public void setDoOutput(boolean doOutput) { http.setDoOutput(doOutput); }
        @Override public void connect() throws IOException { http.connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return http.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return http.getInputStream(); }
        @Override public InputStream getErrorStream() { return http.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return http.getResponseCode(); }
        @Override public void disconnect() { http.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        /**
         * Cipher suite and certificates are fixed nulls, since the relayed connection is plain
         * HTTP; a real HttpsURLConnection returns those of its TLS session.
         */
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }
}
