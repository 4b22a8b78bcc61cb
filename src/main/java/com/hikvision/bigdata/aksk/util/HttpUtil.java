/*
 * Each public method pairs one HTTP verb with one way of building the body: URL-encoded pairs or
 * multipart parts from getBodys(), UTF-8 text from getStringBody(), raw bytes from getBytesBody(),
 * or no entity at all. All of them hand off to send, which sets the URI and timeouts, copies the
 * request's headers and adds the key, timestamp, nonce and optional Content-MD5. It then signs a
 * fixed set of those headers, sets every header on the request, runs it on a client that lives for
 * that one call, and fills a Response. The class keeps no state between calls besides the constant
 * list of signed header names.
 */
package com.hikvision.bigdata.aksk.util;

import com.hikvision.bigdata.aksk.Request;
import com.hikvision.bigdata.aksk.Response;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends a Request with Apache HttpClient, signed with its app key and secret, and reads the
 * answer into a Response. The signature is the Base64 HMAC-SHA256, keyed with the app secret, of
 * the method name, the values of SIGNED_HEADERS (empty when absent) and the path, joined by "\n".
 */
public class HttpUtil {

    /**
     * The order here is the order of lines in the signed text, so the receiving side must use the
     * same order. Lookups go through a case-sensitive HashMap, so a caller header spelled
     * "content-type" is still sent but is signed as an empty line.
     */
    private static final String[] SIGNED_HEADERS = {"Accept", "Content-MD5", "Content-Type", "X-Ca-Key", "X-Ca-Nonce", "X-Ca-Timestamp"};

    public static Response httpGet(Request request) throws Exception {
        // No entity is passed, so this call can only be signed without a body MD5 (see send).
        return send(new HttpGet(), request, null, false);
    }

    /**
     * A GET whose answer is read as bytes and returned as their Base64 text.
     */
    public static Response httpImgGet(Request request) throws Exception {
        return send(new HttpGet(), request, null, true);
    }

    public static Response httpPostForm(Request request) throws Exception {
        // form needs getBodys() to be non-null, or the loop in form throws a NullPointerException.
        return send(new HttpPost(), request, form(request), false);
    }

    public static Response httpPostMultipartForm(Request request) throws Exception {
        return send(new HttpPost(), request, multipart(request), false);
    }

    public static Response httpPostStr(Request request) throws Exception {
        // The StringEntity carries its own text/plain type, but send copies only multipart types
        // into the headers, so the Content-Type that is sent and signed is whatever the caller put
        // in the request's headers.
        return send(new HttpPost(), request, new StringEntity(request.getStringBody(), StandardCharsets.UTF_8), false);
    }

    public static Response httpPostBytes(Request request) throws Exception {
        // As with the string bodies, no Content-Type comes from this entity, so only a caller-set
        // header names the type.
        return send(new HttpPost(), request, new ByteArrayEntity(request.getBytesBody()), false);
    }

    public static Response httpPutForm(Request request) throws Exception {
        return send(new HttpPut(), request, form(request), false);
    }

    public static Response httpPutMultipartForm(Request request) throws Exception {
        return send(new HttpPut(), request, multipart(request), false);
    }

    public static Response httpPutStr(Request request) throws Exception {
        return send(new HttpPut(), request, new StringEntity(request.getStringBody(), StandardCharsets.UTF_8), false);
    }

    public static Response httpPutBytes(Request request) throws Exception {
        return send(new HttpPut(), request, new ByteArrayEntity(request.getBytesBody()), false);
    }

    public static Response httpPatchForm(Request request) throws Exception {
        return send(new HttpPatch(), request, form(request), false);
    }

    public static Response httpPatchMultipartForm(Request request) throws Exception {
        return send(new HttpPatch(), request, multipart(request), false);
    }

    public static Response httpPatchStr(Request request) throws Exception {
        return send(new HttpPatch(), request, new StringEntity(request.getStringBody(), StandardCharsets.UTF_8), false);
    }

    public static Response httpPatchBytes(Request request) throws Exception {
        return send(new HttpPatch(), request, new ByteArrayEntity(request.getBytesBody()), false);
    }

    public static Response httpDelete(Request request) throws Exception {
        return send(new HttpDelete(), request, null, false);
    }

    public static Response httpOptions(Request request) throws Exception {
        return send(new HttpOptions(), request, null, false);
    }

    public static Response httpHead(Request request) throws Exception {
        return send(new HttpHead(), request, null, false);
    }

    /**
     * Each value becomes text through String.valueOf: Integer 3 gives "3" and a null value gives
     * "null". Pairs follow the map's iteration order, and the encoder turns spaces into "+", so
     * name "demo item" and size 3 give "name=demo+item&size=3".
     */
    private static HttpEntity form(Request request) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : request.getBodys().entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
    }

    /**
     * File and byte[] values become binary parts, and anything else becomes a UTF-8 text part
     * through String.valueOf. The parts follow the map's iteration order.
     */
    private static HttpEntity multipart(Request request) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Map.Entry<String, Object> entry : request.getBodys().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                builder.addBinaryBody(entry.getKey(), (File) value);
            } else if (value instanceof byte[]) {
                builder.addBinaryBody(entry.getKey(), (byte[]) value);
            } else {
                builder.addTextBody(entry.getKey(), String.valueOf(value), ContentType.create("text/plain", StandardCharsets.UTF_8));
            }
        }
        // The built entity's type is "multipart/form-data; boundary=..." with a generated
        // boundary, and send copies that type into the headers.
        return builder.build();
    }

    /**
     * Sends the request's headers, the signing headers and the entity (null for none) to
     * host + path. img reads the answer as bytes and returns their Base64 text.
     */
    private static Response send(HttpRequestBase http, Request request, HttpEntity entity, boolean img) throws Exception {
        // The two strings are joined as they are, so host must not end with "/" when path starts
        // with one. URI.create rejects characters such as a raw space, so the query must already
        // be encoded (for example "q=a%20b"), and the same text is what gets signed.
        http.setURI(URI.create(request.getHost() + request.getPath()));
        // One value serves as both the connect timeout and the socket read timeout, so a call may
        // wait up to twice the timeout in all.
        http.setConfig(RequestConfig.custom().setConnectTimeout(request.getTimeout()).setSocketTimeout(request.getTimeout()).build());

        // Signing headers go into this copy, so the Request's own map is left as it was and a
        // reused Request gets a fresh timestamp and nonce each time. Any X-Ca-Key, X-Ca-Timestamp,
        // X-Ca-Nonce, Content-MD5 or X-Ca-Signature the caller set is overwritten below.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // The cast holds because only the POST, PUT and PATCH methods pass an entity. Passing one
        // with a GET, DELETE, OPTIONS or HEAD would throw a ClassCastException.
        if (entity != null) {
            ((HttpEntityEnclosingRequestBase) http).setEntity(entity);
            // A multipart body can only be parsed with the boundary in its entity's own type.
            if (entity.getContentType() != null && entity.getContentType().getValue().startsWith("multipart/")) {
                // Replacing any caller value here, for example
                // "multipart/form-data;charset=UTF-8", makes the signed Content-Type the same as
                // the one carrying the boundary.
                headers.put("Content-Type", entity.getContentType().getValue());
            }
        }

        // The key, the timestamp in epoch milliseconds and a random UUID nonce are all among the
        // signed headers, so two identical calls still get different signatures.
        headers.put("X-Ca-Key", request.getAppKey());
        headers.put("X-Ca-Timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("X-Ca-Nonce", UUID.randomUUID().toString());
        if (request.isSignBody()) {
            // This needs a non-null entity, because EntityUtils.toByteArray rejects null. The
            // entity is read here and read again when the request is written.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(EntityUtils.toByteArray(entity));
            headers.put("Content-MD5", Base64.getEncoder().encodeToString(md5));
        }
        // The text to sign is the method name, the six SIGNED_HEADERS values and the path, each on
        // its own line, for example "POST", "", md5, "application/json;charset=UTF-8", key, nonce,
        // timestamp and "/items" joined by "\n".
        StringBuilder toSign = new StringBuilder(http.getMethod());
        for (String name : SIGNED_HEADERS) {
            // A missing header adds an empty line, so each value stays at a fixed position and the
            // text always has eight lines.
            toSign.append('\n').append(StringUtils.defaultString(headers.get(name)));
        }
        // The path goes in as given, query included, with no sorting or decoding, so it must match
        // byte for byte what the server sees.
        toSign.append('\n').append(request.getPath());
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret's UTF-8 bytes are the HMAC key, so getAppSecret() must be non-null.
        mac.init(new SecretKeySpec(request.getAppSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        headers.put("X-Ca-Signature", Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8))));

        // setHeader replaces any header already set under the same name. The map's iteration order
        // does not matter, because the signature depends on names and not on position.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            http.setHeader(header.getKey(), header.getValue());
        }

        // A new client is created and closed for every call, so no connections are pooled between
        // calls. The resources close in reverse order, the answer before the client.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse answer = client.execute(http)) {
            Response response = new Response();
            int statusCode = answer.getStatusLine().getStatusCode();
            response.setStatusCode(statusCode);
            HttpEntity body = answer.getEntity();
            if (body != null) {
                // The whole answer is read into memory. A HEAD answer has no entity, so its body
                // stays null.
                response.setBody(img ? Base64.getEncoder().encodeToString(EntityUtils.toByteArray(body)) : EntityUtils.toString(body, StandardCharsets.UTF_8));
            }
            // Integer division groups statuses by their first digit: 404 gives 4 and 1xx gives 1,
            // and both set the reason phrase, while 302 gives 3 and sets none. No status throws an
            // exception; the Response is always returned.
            if (statusCode / 100 != 2 && statusCode / 100 != 3) {
                response.setErrorMessage(answer.getStatusLine().getReasonPhrase());
            }
            return response;
        }
    }

}
