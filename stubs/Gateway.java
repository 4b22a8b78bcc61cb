/*
 * Stand-in for the API gateway that the library calls: no real gateway can be had here. It checks
 * each call's app key, signature and Content-MD5 as the README describes, and answers with an
 * echo of what it received. Run it with: java stubs/Gateway.java PORT APPKEY APPSECRET
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every path on a loopback HttpServer and recomputes an HMAC-SHA256, keyed with the app
 * secret, over the method, six fixed headers (empty when absent) and the request URI, then checks
 * it and the app key against X-Ca-Signature and X-Ca-Key. A mismatch gives 401. A Content-MD5
 * header that differs from the Base64 MD5 of the body gives 400. Otherwise the answer is 200,
 * echoing the method, path, three headers and the body, with no body for HEAD.
 */
public class Gateway {

    private static final String[] SIGNED_HEADERS = {"Accept", "Content-MD5", "Content-Type", "X-Ca-Key", "X-Ca-Nonce", "X-Ca-Timestamp"};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("gateway listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts on the loopback address; port 0 takes a free port, read back with getAddress().
     */
    public static HttpServer start(int port, String appKey, String appSecret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, appKey, appSecret);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String appKey, String appSecret) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            received.write(buffer, 0, n);
        }
        byte[] body = received.toByteArray();
        Headers headers = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().toString();

        StringBuilder toSign = new StringBuilder(method);
        for (String name : SIGNED_HEADERS) {
            toSign.append('\n').append(headers.containsKey(name) ? headers.getFirst(name) : "");
        }
        toSign.append('\n').append(path);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));

        int status;
        StringBuilder answer = new StringBuilder();
        if (!appKey.equals(headers.getFirst("X-Ca-Key")) || !signature.equals(headers.getFirst("X-Ca-Signature"))) {
            status = 401;
            answer.append("invalid app key or signature\n");
        } else if (headers.containsKey("Content-MD5") && !md5.equals(headers.getFirst("Content-MD5"))) {
            status = 400;
            answer.append("Content-MD5 does not match the body\n");
        } else {
            status = 200;
            answer.append(method).append(' ').append(path).append('\n');
            for (String name : new String[]{"Accept", "Content-Type", "Content-MD5"}) {
                if (headers.containsKey(name)) {
                    answer.append(name).append(": ").append(headers.getFirst(name)).append('\n');
                }
            }
            answer.append('\n').append(new String(body, StandardCharsets.UTF_8));
        }

        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(method);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, head ? -1 : out.length);
        if (!head) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

}
