package com.hikvision.bigdata.aksk;

import com.hikvision.bigdata.aksk.enums.Method;

import java.util.HashMap;
import java.util.Map;

/**
 * One call to the gateway: where it goes, the credentials it is signed with and its body. Only
 * the body that matches the Method is sent: bodys for the *_FORM ones, stringBody for *_STRING,
 * bytesBody for *_BYTES.
 */
public class Request {

    private final Method method;

    /**
     * Base URL with scheme, host and port; the URL called is host + path.
     */
    private final String host;

    /**
     * Path as signed and sent, query string included.
     */
    private final String path;

    private final String appKey;

    private final String appSecret;

    /**
     * Connect and read timeout in milliseconds.
     */
    private final int timeout;

    /**
     * When true a Content-MD5 of the body is sent and signed.
     */
    private final boolean signBody;

    private Map<String, String> headers = new HashMap<>();

    private Map<String, Object> bodys;

    private String stringBody;

    private byte[] bytesBody;

    public Request(Method method, String host, String path, String appKey, String appSecret, int timeout, boolean signBody) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.timeout = timeout;
        this.signBody = signBody;
    }

    public Method getMethod() {
        return method;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSignBody() {
        return signBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, Object> getBodys() {
        return bodys;
    }

    public void setBodys(Map<String, Object> bodys) {
        this.bodys = bodys;
    }

    public String getStringBody() {
        return stringBody;
    }

    public void setStringBody(String stringBody) {
        this.stringBody = stringBody;
    }

    public byte[] getBytesBody() {
        return bytesBody;
    }

    public void setBytesBody(byte[] bytesBody) {
        this.bytesBody = bytesBody;
    }

}
