package com.hikvision.bigdata.aksk.enums;

/**
 * The calls Client.execute can route, one HttpUtil method each.
 */
public enum Method {
    GET, GET_IMG,
    POST_FORM, POST_MULTIPART_FORM, POST_STRING, POST_BYTES,
    PUT_FORM, PUT_MULTIPART_FORM, PUT_STRING, PUT_BYTES,
    PATCH_FORM, PATCH_MULTIPART_FORM, PATCH_STRING, PATCH_BYTES,
    DELETE, OPTIONS, HEAD
}
