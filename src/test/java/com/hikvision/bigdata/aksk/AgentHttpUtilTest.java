/*
 * Starts the Gateway class on a free loopback port with a fixed key and secret, points the static
 * AgentConfig fields at it once for the whole class, and drives AgentHttpUtil against it. The
 * Gateway echoes the method and raw path, then the Accept, Content-Type and Content-MD5 headers it
 * got, a blank line and the body. Most checks therefore read back exactly what was sent and
 * signed. A bad key or signature instead gives 401 with a fixed message.
 */
package com.hikvision.bigdata.aksk;

import com.hikvision.bigdata.aksk.config.AgentConfig;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AgentHttpUtilTest {

    /**
     * These strings must match exactly, because the Gateway echoes the Content-Type header text
     * unchanged.
     */
    private static final String FORM = "application/x-www-form-urlencoded;charset=UTF-8";

    private static final String JSON = "application/json;charset=UTF-8";

    private static HttpServer gateway;

    private static String server;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 makes the Gateway take a free port. The key and secret here must equal those put
        // in AgentConfig below, or every call that uses the config gets 401.
        gateway = Gateway.start(0, "test-key", "test-secret");
        server = "http://127.0.0.1:" + gateway.getAddress().getPort();
        // These static fields are shared by all test methods and never reset, so the tests do not
        // depend on the order they run in.
        AgentConfig.server = server;
        AgentConfig.appKey = "test-key";
        AgentConfig.appSecret = "test-secret";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * A LinkedHashMap keeps name before size, so the encoded body is always
     * "name=demo+item&size=3".
     */
    private static Map<String, Object> form() {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("name", "demo item");
        form.put("size", 3);
        return form;
    }

    @Test
    public void getIsSignedWithConfigOrGivenCredentials() throws Exception {
        // The query stays percent-encoded from the URL to the signature, and the Gateway echoes it
        // raw, so the first echoed line ends in "q=a%20b".
        Response response = AgentHttpUtil.doGet("/items?page=1&q=a%20b", new HashMap<>());
        assertEquals(200, response.getStatusCode());
        assertTrue(response.getBody().startsWith("GET /items?page=1&q=a%20b\nAccept: */*\n"));

        // The Gateway computes the HMAC with the right secret, so "wrong-secret" gives a different
        // signature and a 401.
        Response denied = AgentHttpUtil.doGet("/items", new HashMap<>(), "test-key", "wrong-secret", server);
        assertEquals(401, denied.getStatusCode());
        assertEquals("Unauthorized", denied.getErrorMessage());
        // The test expects getResponseResult of a failed call to give the Gateway's answer text.
        assertEquals("invalid app key or signature\n", AgentHttpUtil.getResponseResult(denied));
    }

    @Test
    public void getImgReturnsBase64OfTheAnswer() throws Exception {
        Response response = AgentHttpUtil.doGetImg("/images/1", new HashMap<>());
        assertEquals(200, response.getStatusCode());
        // Decoding the Base64 body gives back the Gateway's echo text.
        String answer = new String(Base64.getDecoder().decode(response.getBody()), StandardCharsets.UTF_8);
        assertTrue(answer.startsWith("GET /images/1\n"));
    }

    @Test
    public void postSendsFormBodies() throws Exception {
        String body = AgentHttpUtil.doPost("/items", new HashMap<>(), form(), FORM).getBody();
        // The Gateway echoes Content-Type before Content-MD5, so this shows that form posts are
        // sent with a body MD5.
        assertTrue(body.contains("Content-Type: " + FORM + "\nContent-MD5: "));
        assertTrue(body.endsWith("\n\nname=demo+item&size=3"));

        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("name", "demo");
        // The byte[] value becomes a binary part and the string becomes a text part.
        parts.put("data", "raw-bytes".getBytes(StandardCharsets.UTF_8));
        Response multipart = AgentHttpUtil.doPost("/items", new HashMap<>(), parts, "multipart/form-data;charset=UTF-8");
        assertEquals(200, multipart.getStatusCode());
        // The caller's multipart type is replaced by the builder's, which has a space and a
        // boundary after the semicolon.
        assertTrue(multipart.getBody().contains("Content-Type: multipart/form-data; boundary="));
        assertTrue(multipart.getBody().matches("(?s).*name=\"name\".*demo.*name=\"data\".*raw-bytes.*"));
    }

    @Test
    public void postSendsStringAndByteBodies() throws Exception {
        String json = AgentHttpUtil.doPost("/items", new HashMap<>(), "{\"a\":1}", JSON).getBody();
        assertTrue(json.contains("Content-Type: " + JSON + "\nContent-MD5: "));
        assertTrue(json.endsWith("\n\n{\"a\":1}"));

        String bytes = AgentHttpUtil.doPost("/items", new HashMap<>(), new byte[]{'o', 'k'}, "application/octet-stream;charset=UTF-8").getBody();
        // This byte post reaches the Gateway without a Content-MD5 header.
        assertFalse(bytes.contains("Content-MD5"));
        assertTrue(bytes.endsWith("\n\nok"));

        String xml = AgentHttpUtil.doPost("/items", new HashMap<>(), "<a/>", "application/xml;charset=UTF-8").getBody();
        // No MD5 line stands between the type and the blank line, so this XML post is sent without
        // a Content-MD5 either.
        assertTrue(xml.contains("Content-Type: application/xml;charset=UTF-8\n\n<a/>"));

        String text = AgentHttpUtil.doPost("/items", new HashMap<>(), "a,b", "text/csv").getBody();
        // The test expects a "text/csv" argument to arrive as "application/text;charset=UTF-8"
        // with a body MD5.
        assertTrue(text.contains("Content-Type: application/text;charset=UTF-8\nContent-MD5: "));
        assertTrue(text.endsWith("\n\na,b"));

        // Null key, secret and server still give 200 here, so the call must take its values from
        // AgentConfig.
        Response fallback = AgentHttpUtil.doPost("/items", new HashMap<>(), "{}", JSON, null, null, null);
        assertEquals(200, fallback.getStatusCode());
    }

    @Test
    public void putAndPatchSendTheirMethodAndBody() throws Exception {
        String put = AgentHttpUtil.doPut("/items/1", new HashMap<>(), form(), FORM).getBody();
        assertTrue(put.startsWith("PUT /items/1\n"));
        assertTrue(put.endsWith("\n\nname=demo+item&size=3"));

        // The explicit credentials are the same as those in AgentConfig, so this checks that the
        // overload taking its own credentials signs correctly.
        String patch = AgentHttpUtil.doPatch("/items/1", new HashMap<>(), "{\"a\":2}", JSON, "test-key", "test-secret", server).getBody();
        assertTrue(patch.startsWith("PATCH /items/1\n"));
        assertTrue(patch.endsWith("\n\n{\"a\":2}"));
    }

    @Test
    public void deleteOptionsAndHeadReachTheGateway() throws Exception {
        assertTrue(AgentHttpUtil.doDelete("/items/1", new HashMap<>()).getBody().startsWith("DELETE /items/1\n"));
        assertTrue(AgentHttpUtil.doOptions("/items", new HashMap<>()).getBody().startsWith("OPTIONS /items\n"));

        // The Gateway sends no body for HEAD, so the Response body stays null.
        Response head = AgentHttpUtil.doHead("/items", new HashMap<>());
        assertEquals(200, head.getStatusCode());
        assertNull(head.getBody());
    }

}
