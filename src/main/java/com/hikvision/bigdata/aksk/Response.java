package com.hikvision.bigdata.aksk;

/**
 * The gateway's answer as HttpUtil reads it.
 */
public class Response {

    private int statusCode;

    /**
     * UTF-8 text of the answer (Base64 of its bytes for an image), null when it has none.
     */
    private String body;

    /**
     * The status line's reason phrase when the status is neither 2xx nor 3xx, else null.
     */
    private String errorMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
