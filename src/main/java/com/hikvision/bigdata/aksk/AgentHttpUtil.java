/*
 * Turns a path, a header map and an optional body into a Request that carries a server address, an
 * app key and secret, and the default timeout. The Request then goes to Client.execute, which
 * picks the HTTP call from the request's Method value. The POST, PUT and PATCH entry points route
 * on the exact content-type string to one of six request* builders. Each builder fills Accept and
 * a matching Content-Type into the caller's header map when they are absent, substitutes
 * AgentConfig values for an empty key, secret or server, and sets the body. Every method writes
 * into the header map it receives, so callers must pass a non-null, modifiable map and should
 * expect it to be changed afterwards.
 */
package com.hikvision.bigdata.aksk;

import com.hikvision.bigdata.aksk.config.AgentConfig;
import com.hikvision.bigdata.aksk.constants.CommonConstants;
import com.hikvision.bigdata.aksk.enums.Method;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AgentHttpUtil {


    /**
     * Compared with the first character of the status code written as text, so every three-digit
     * 2xx code matches.
     */
    private static final String SUCC_PRE = "2";

    /**
     * The same prefix test for 3xx codes: for example, 302 becomes "302", which starts with "3".
     */
    private static final String REDIRECT_PRE = "3";


    /**
     * GET using the AgentConfig server, key and secret. A null header map fails with
     * NullPointerException on the first lookup, and a read-only map fails on put whenever a
     * default must be added.
     */
    public static Response doGet(String path, Map<String, String> headers) throws Exception {

        // isBlank treats null, empty and whitespace-only values alike, so a header of " " is
        // replaced by the default while any non-blank caller value is kept.
        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        // A body-less GET still gets a text Content-Type default, the same one that DELETE,
        // OPTIONS and HEAD add.
        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        // Reads the AgentConfig statics at call time, so later changes to them affect later calls.
        // The last argument is false here, as it is for every body-less request in this class.
        Request request = new Request(Method.GET, AgentConfig.server, path, AgentConfig.appKey, AgentConfig.appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * Identical to doGet except for Method.GET_IMG, which makes Client.execute call
     * HttpUtil.httpImgGet instead of httpGet.
     */
    public static Response doGetImg(String path, Map<String, String> headers) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.GET_IMG, AgentConfig.server, path, AgentConfig.appKey, AgentConfig.appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * Uses the given key, secret and server exactly as passed. Unlike the request* builders, there
     * is no fallback to AgentConfig, so a null or empty argument reaches the Request unchanged.
     */
    public static Response doGet(String path, Map<String, String> headers, String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.GET, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }


    /**
     * Passes three nulls so that each request* builder falls back to AgentConfig. The contentType
     * argument only chooses the builder and is never copied into the headers; the builder adds its
     * own Content-Type only when the map has none.
     */
    public static <T> Response doPost(String path, Map<String, String> headers, T bodys, String contentType) throws Exception {

        Response response;
        // Matching is exact and case-sensitive, and a null contentType throws NullPointerException
        // from the String switch. For example, "application/json" without the charset suffix lands
        // in the default branch and is sent as text.
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                // Unchecked cast: the body must fit the branch, meaning a Map for the two form
                // cases, a String for JSON, XML and text, and a byte array for octet-stream.
                // Otherwise a ClassCastException is thrown.
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.POST_FORM, null, null, null);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.POST_MULTIPART_FORM, null, null, null);
                break;
            case "application/json;charset=UTF-8":
                // JSON and XML both use POST_STRING; they differ only in the default Content-Type
                // and in the last Request constructor argument.
                response = requestJson(path, headers, (String) bodys, Method.POST_STRING, null, null, null);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.POST_BYTES, null, null, null);
                break;
            case "application/xml;charset=UTF-8":
                response = requestXml(path, headers, (String) bodys, Method.POST_STRING, null, null, null);
                break;
            // Any unmatched content type, such as "text/plain", ends up here and needs a String
            // body.
            default:
                response = requestText(path, headers, (String) bodys, Method.POST_STRING, null, null, null);
        }

        return response;
    }

    /**
     * Same routing as the four-argument doPost, but the given key, secret and server are passed
     * on. Any of them that is null or empty is still replaced by the AgentConfig value inside the
     * builder.
     */
    public static <T> Response doPost(String path, Map<String, String> headers, T bodys, String contentType, String appKey, String appSecret, String server) throws Exception {

        Response response;
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.POST_FORM, appKey, appSecret, server);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.POST_MULTIPART_FORM, appKey, appSecret, server);
                break;
            case "application/json;charset=UTF-8":
                response = requestJson(path, headers, (String) bodys, Method.POST_STRING, appKey, appSecret, server);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.POST_BYTES, appKey, appSecret, server);
                break;
            case "application/xml;charset=UTF-8":
                response = requestXml(path, headers, (String) bodys, Method.POST_STRING, appKey, appSecret, server);
                break;
            default:
                response = requestText(path, headers, (String) bodys, Method.POST_STRING, appKey, appSecret, server);
        }

        return response;
    }

    /**
     * Shared builder for urlencoded form bodies under whatever Method the caller supplies. The
     * Method value, not this method's name, decides which HttpUtil call Client.execute makes, so
     * PUT_FORM and PATCH_FORM work here too.
     */
    public static Response requestForm(String path, Map<String, String> headers, Map<String, Object> bodys, Method method,
                                       String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        // Content-Type is filled only when absent, so a caller's own header, such as a different
        // charset, wins over the urlencoded default.
        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }

        // isEmpty replaces only null and ""; a whitespace-only key is kept, unlike the header
        // checks, which use isBlank.
        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        // Form, JSON and text requests pass true as the last argument; multipart, stream and XML
        // requests pass false.
        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, true);
        request.setHeaders(headers);
        request.setBodys(bodys);

        return Client.execute(request);
    }

    /**
     * Multipart counterpart of requestForm. The same kind of Map body goes through setBodys, and
     * the Method value selects the POST, PUT or PATCH multipart call.
     */
    public static Response requestMultipartForm(String path, Map<String, String> headers, Map<String, Object> bodys, Method method,
                                                String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "multipart/form-data;charset=UTF-8");
        }

        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);
        request.setBodys(bodys);

        return Client.execute(request);
    }

    /**
     * Sends an already-serialised JSON string through setStringBody; nothing here converts
     * objects, so callers must pass encoded text.
     */
    public static Response requestJson(String path, Map<String, String> headers, String bodys, Method method,
                                       String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/json;charset=UTF-8");
        }

        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, true);
        request.setHeaders(headers);
        request.setStringBody(bodys);

        return Client.execute(request);
    }


    /**
     * Raw byte body set through setBytesBody, used with the *_BYTES methods; the octet-stream
     * default still carries a charset parameter.
     */
    public static Response requestStream(String path, Map<String, String> headers, byte[] bodys, Method method,
                                         String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/octet-stream;charset=UTF-8");
        }

        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);
        request.setBytesBody(bodys);

        return Client.execute(request);
    }

    /**
     * XML text set through setStringBody. Only doPost routes here, because doPut and doPatch have
     * no XML case and send such content types to requestText.
     */
    public static Response requestXml(String path, Map<String, String> headers, String bodys, Method method,
                                      String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/xml;charset=UTF-8");
        }

        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);
        request.setStringBody(bodys);

        return Client.execute(request);
    }


    /**
     * Fallback builder for every content type the routers do not match. Its default Content-Type
     * is application/text, so a caller who needs another type must put it in the header map.
     */
    public static Response requestText(String path, Map<String, String> headers, String bodys, Method method,
                                       String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        appKey = StringUtils.isEmpty(appKey) ? AgentConfig.appKey : appKey;
        appSecret = StringUtils.isEmpty(appSecret) ? AgentConfig.appSecret : appSecret;
        server = StringUtils.isEmpty(server) ? AgentConfig.server : server;

        Request request = new Request(method, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, true);
        request.setHeaders(headers);
        request.setStringBody(bodys);

        return Client.execute(request);
    }

    /**
     * PUT routing with explicit credentials. There is no XML branch, so
     * "application/xml;charset=UTF-8" reaches requestText and, unless the headers already hold a
     * Content-Type, is sent as application/text.
     */
    public static <T> Response doPut(String path, Map<String, String> headers, T bodys, String contentType, String appKey, String appSecret, String server) throws Exception {

        Response response;
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.PUT_FORM, appKey, appSecret, server);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.PUT_MULTIPART_FORM, appKey, appSecret, server);
                break;
            case "application/json;charset=UTF-8":
                response = requestJson(path, headers, (String) bodys, Method.PUT_STRING, appKey, appSecret, server);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.PUT_BYTES, appKey, appSecret, server);
                break;
            default:
                response = requestText(path, headers, (String) bodys, Method.PUT_STRING, appKey, appSecret, server);
        }

        return response;
    }

    /**
     * PUT with AgentConfig credentials, supplied through the null arguments; it has the same
     * branches and body types as the seven-argument form.
     */
    public static <T> Response doPut(String path, Map<String, String> headers, T bodys, String contentType) throws Exception {

        Response response;
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.PUT_FORM, null, null, null);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.PUT_MULTIPART_FORM, null, null, null);
                break;
            case "application/json;charset=UTF-8":
                response = requestJson(path, headers, (String) bodys, Method.PUT_STRING, null, null, null);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.PUT_BYTES, null, null, null);
                break;
            default:
                response = requestText(path, headers, (String) bodys, Method.PUT_STRING, null, null, null);
        }

        return response;
    }

    /**
     * PATCH mirror of doPut, using the PATCH_* methods. It shares doPut's set of branches, and
     * explicit credentials still fall back to AgentConfig when empty.
     */
    public static <T> Response doPatch(String path, Map<String, String> headers, T bodys, String contentType, String appKey, String appSecret, String server) throws Exception {

        Response response;
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.PATCH_FORM, appKey, appSecret, server);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.PATCH_MULTIPART_FORM, appKey, appSecret, server);
                break;
            case "application/json;charset=UTF-8":
                response = requestJson(path, headers, (String) bodys, Method.PATCH_STRING, appKey, appSecret, server);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.PATCH_BYTES, appKey, appSecret, server);
                break;
            default:
                response = requestText(path, headers, (String) bodys, Method.PATCH_STRING, appKey, appSecret, server);
        }

        return response;
    }

    /**
     * PATCH with AgentConfig credentials, routed the same way as in doPut.
     */
    public static <T> Response doPatch(String path, Map<String, String> headers, T bodys, String contentType) throws Exception {

        Response response;
        switch (contentType) {
            case "application/x-www-form-urlencoded;charset=UTF-8":
                response = requestForm(path, headers, (Map<String, Object>) bodys, Method.PATCH_FORM, null, null, null);
                break;
            case "multipart/form-data;charset=UTF-8":
                response = requestMultipartForm(path, headers, (Map<String, Object>) bodys, Method.PATCH_MULTIPART_FORM, null, null, null);
                break;
            case "application/json;charset=UTF-8":
                response = requestJson(path, headers, (String) bodys, Method.PATCH_STRING, null, null, null);
                break;
            case "application/octet-stream;charset=UTF-8":
                response = requestStream(path, headers, (byte[]) bodys, Method.PATCH_BYTES, null, null, null);
                break;
            default:
                response = requestText(path, headers, (String) bodys, Method.PATCH_STRING, null, null, null);
        }

        return response;
    }

    /**
     * DELETE without a body, using AgentConfig values; the text Content-Type default is still
     * added.
     */
    public static Response doDelete(String path, Map<String, String> headers) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.DELETE, AgentConfig.server, path, AgentConfig.appKey, AgentConfig.appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * DELETE with explicit credentials; like the other body-less overloads, it does no fallback to
     * AgentConfig.
     */
    public static Response doDelete(String path, Map<String, String> headers, String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.DELETE, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * OPTIONS with AgentConfig values and the same header defaults as doGet.
     */
    public static Response doOptions(String path, Map<String, String> headers) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.OPTIONS, AgentConfig.server, path, AgentConfig.appKey, AgentConfig.appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * OPTIONS with the given values as passed, with no fallback to AgentConfig.
     */
    public static Response doOptions(String path, Map<String, String> headers, String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.OPTIONS, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * HEAD with AgentConfig values; the returned Response comes straight from HttpUtil.httpHead.
     */
    public static Response doHead(String path, Map<String, String> headers) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.HEAD, AgentConfig.server, path, AgentConfig.appKey, AgentConfig.appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * HEAD with explicit credentials, with no fallback to AgentConfig.
     */
    public static Response doHead(String path, Map<String, String> headers, String appKey, String appSecret, String server) throws Exception {

        if (StringUtils.isBlank(headers.get("Accept"))) {
            headers.put("Accept", "*/*");
        }

        if (StringUtils.isBlank(headers.get("Content-Type"))) {
            headers.put("Content-Type", "application/text;charset=UTF-8");
        }

        Request request = new Request(Method.HEAD, server, path, appKey, appSecret, CommonConstants.DEFAULT_TIMEOUT, false);
        request.setHeaders(headers);

        return Client.execute(request);
    }

    /**
     * Returns the response body for any status, so error bodies come back the same way as success
     * bodies. A null response throws NullPointerException.
     */
    public static String getResponseResult(Response response) {
        String responseStr = null;
        int statusCode = response.getStatusCode();
        // The status is turned into text and checked for a leading 2 or 3; for example, 404 gives
        // "404" and takes the else branch.
        if (String.valueOf(statusCode).startsWith(SUCC_PRE) || String.valueOf(statusCode).startsWith(REDIRECT_PRE)) {
            responseStr = response.getBody();

        } else {
            responseStr = response.getBody();

        }
        return responseStr;
    }

}
