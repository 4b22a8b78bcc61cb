/*
 * Sets the three static AgentConfig fields from the arguments before any call, because every call
 * below uses the overloads that read them. Fewer than three arguments throws an
 * ArrayIndexOutOfBoundsException. Each call then prints its status and the text that
 * getResponseResult gives.
 */
package com.hikvision.bigdata.aksk;

import com.hikvision.bigdata.aksk.config.AgentConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the gateway once through each AgentHttpUtil call and prints what it answered.
 * Arguments: server appKey appSecret, e.g. http://127.0.0.1:8080 demo-key demo-secret
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AgentConfig.server = args[0];
        AgentConfig.appKey = args[1];
        AgentConfig.appSecret = args[2];

        // A HashMap does not fix the order of the fields, so the encoded form body may list size
        // before name.
        Map<String, Object> form = new HashMap<>();
        form.put("name", "demo");
        form.put("size", 3);

        print("doGet", AgentHttpUtil.doGet("/api/items?page=1&size=10", new HashMap<>()));
        print("doGetImg", AgentHttpUtil.doGetImg("/api/images/1", new HashMap<>()));
        print("doPost json", AgentHttpUtil.doPost("/api/items", new HashMap<>(), "{\"name\":\"demo\"}", "application/json;charset=UTF-8"));
        print("doPost form", AgentHttpUtil.doPost("/api/items", new HashMap<>(), form, "application/x-www-form-urlencoded;charset=UTF-8"));
        print("doPut", AgentHttpUtil.doPut("/api/items/1", new HashMap<>(), "{\"name\":\"renamed\"}", "application/json;charset=UTF-8"));
        // The PATCH body goes out as raw bytes, not as a form, despite the "size=4" text.
        print("doPatch", AgentHttpUtil.doPatch("/api/items/1", new HashMap<>(), "size=4".getBytes(StandardCharsets.UTF_8), "application/octet-stream;charset=UTF-8"));
        print("doDelete", AgentHttpUtil.doDelete("/api/items/1", new HashMap<>()));
        print("doOptions", AgentHttpUtil.doOptions("/api/items", new HashMap<>()));
        // A HEAD answer carries no body, so only its status says anything useful.
        print("doHead", AgentHttpUtil.doHead("/api/items", new HashMap<>()));
    }

    private static void print(String call, Response response) {
        System.out.println("== " + call + ": " + response.getStatusCode());
        System.out.println(AgentHttpUtil.getResponseResult(response));
    }

}
