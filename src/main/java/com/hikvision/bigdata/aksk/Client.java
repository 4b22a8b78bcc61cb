/*
 * Maps each Method value of a Request to the matching static HttpUtil call and returns that call's
 * Response as is. As a result, the Method that AgentHttpUtil chooses decides both the HTTP verb
 * and the body encoding.
 */
package com.hikvision.bigdata.aksk;

import com.hikvision.bigdata.aksk.util.HttpUtil;

public class Client {

    /**
     * Exceptions from HttpUtil propagate to the caller; nothing here retries or wraps them.
     */
    public static Response execute(Request request) throws Exception {
        Response response;

        // A null method throws NullPointerException from the enum switch before any branch runs.
        switch (request.getMethod()) {
            case GET:
                response = HttpUtil.httpGet(request);
                break;
            case GET_IMG:
                response = HttpUtil.httpImgGet(request);
                break;
            case POST_FORM:
                response = HttpUtil.httpPostForm(request);
                break;
            case POST_MULTIPART_FORM:
                response = HttpUtil.httpPostMultipartForm(request);
                break;
            case POST_STRING:
                response = HttpUtil.httpPostStr(request);
                break;
            case POST_BYTES:
                response = HttpUtil.httpPostBytes(request);
                break;
            case PUT_FORM:
                response = HttpUtil.httpPutForm(request);
                break;
            case PUT_MULTIPART_FORM:
                response = HttpUtil.httpPutMultipartForm(request);
                break;
            case PUT_STRING:
                response = HttpUtil.httpPutStr(request);
                break;
            case PUT_BYTES:
                response = HttpUtil.httpPutBytes(request);
                break;
            case PATCH_FORM:
                response = HttpUtil.httpPatchForm(request);
                break;
            case PATCH_MULTIPART_FORM:
                response = HttpUtil.httpPatchMultipartForm(request);
                break;
            case PATCH_STRING:
                response = HttpUtil.httpPatchStr(request);
                break;
            case PATCH_BYTES:
                response = HttpUtil.httpPatchBytes(request);
                break;
            case DELETE:
                response = HttpUtil.httpDelete(request);
                break;
            case OPTIONS:
                response = HttpUtil.httpOptions(request);
                break;
            case HEAD:
                response = HttpUtil.httpHead(request);
                break;
            // Reached by any Method constant not listed above, and raises an
            // IllegalArgumentException that names it.
            default:
                throw new IllegalArgumentException(String.format("unsupported method:%s", request.getMethod()));

        }

        return response;
    }

}
