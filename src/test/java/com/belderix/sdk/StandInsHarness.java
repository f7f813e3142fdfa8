/*
 * Base of the SDK tests: the Cloud and its MQTT port start once per class, while each test gets a
 * new Device with a random deviceid and its own EasyLink port. send calls a Fog2sdk method by name
 * and queues every reply under that name as "kind json"; ok and refused wait for the next reply
 * and check its kind. System.out is captured so that printedCode can read the codes the Cloud
 * prints.
 */
package com.belderix.sdk;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.Cloud;
import standin.Device;

/** Starts the cloud and a device stand-in on free ports, and calls one Fog2sdk as the host does. */
abstract class StandInsHarness {
    /**
     * Captures all of System.out for the run and is never cleared, so printedCode must take the
     * last match.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static Cloud cloud;
    static int mqttPort;
    int easyLinkPort;
    Device device;
    final Fog2sdk module = new Fog2sdk(new UZWebView());
    /**
     * One queue per method name; concurrent because replies can come from other threads, such as
     * the EasyLink sender and the MQTT callback.
     */
    final Map<String, BlockingQueue<String>> replies = new ConcurrentHashMap<>();

    @BeforeAll
    static void startStandIns() throws Exception {
        System.setOut(new PrintStream(console, true));
        mqttPort = freePort();
        cloud = new Cloud("127.0.0.1", 0, mqttPort);
    }

    /** Each test has a device of its own, which the SDK's EasyLink reaches. */
    @BeforeEach
    void startDevice() throws Exception {
        // Binding port 0 yields a free UDP port, which is released again so that the Device can
        // take it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            easyLinkPort = socket.getLocalPort();
        }
        // MiCODevice reads easylink.port on each startEasyLink, so this steers the SDK's datagrams
        // to this test's device.
        System.setProperty("easylink.port", String.valueOf(easyLinkPort));
        device = new Device("d-" + UUID.randomUUID().toString().substring(0, 8), "127.0.0.1", 0, easyLinkPort, mqttPort);
        // Points the SDK at the Cloud's HTTP port; this uses send, not ok, so its reply is not
        // awaited.
        send("init", "{'host':'127.0.0.1:" + cloud.http.getAddress().getPort() + "'}");
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    BlockingQueue<String> replies(String method) {
        return replies.computeIfAbsent(method, key -> new LinkedBlockingQueue<>());
    }

    /** Calls jsmethod_method; its replies wait in replies(method) as "success {...}" or "error {...}". */
    void send(String method, String json) {
        UZModuleContext context = new UZModuleContext(new JSONObject(json), (kind, ret) -> replies(method).add(kind + " " + ret));
        try {
            // Looks up jsmethod_ plus the method name by reflection; an unknown name, or an
            // exception thrown inside the call, fails the test as an AssertionError.
            Fog2sdk.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    JSONObject next(String method, String kind) throws InterruptedException {
        // Waits up to ten seconds for the oldest queued reply; no reply, or one of the other kind,
        // fails the test.
        String reply = replies(method).poll(10, TimeUnit.SECONDS);
        assertNotNull(reply, method + " did not answer");
        assertTrue(reply.startsWith(kind + " "), method + " answered " + reply);
        // Drops the kind and its space, leaving the JSON.
        return new JSONObject(reply.substring(kind.length() + 1));
    }

    JSONObject ok(String method, String json) throws InterruptedException {
        send(method, json);
        return next(method, "success");
    }

    JSONObject refused(String method, String json) throws InterruptedException {
        send(method, json);
        return next(method, "error");
    }

    /** The last verification code that the cloud printed for appid/loginname. */
    static String printedCode(String appid, String loginname) {
        // Example: appid a1 and loginname ann match a line such as "code for a1/ann: 123456", and
        // the loop keeps the last such match.
        Matcher code = Pattern.compile("code for " + appid + "/" + loginname + ": (\\d+)").matcher(console.toString());
        String last = null;
        while (code.find()) {
            last = code.group(1);
        }
        return last;
    }

    /** A new user signed in by verification code: its token and enduserid. */
    JSONObject signIn(String loginname) throws InterruptedException {
        ok("getVerifyCode", "{'loginname':'" + loginname + "','appid':'a1'}");
        return ok("checkVerifyCode", "{'loginname':'" + loginname + "','appid':'a1','vercode':'" + printedCode("a1", loginname) + "'}");
    }

    /** Binds the device stand-in to the user; the binding holds deviceid and devicepw. */
    JSONObject bind(JSONObject user) throws InterruptedException {
        return ok("bindDevice", "{'ip':'127.0.0.1','port':'" + device.http.getAddress().getPort() + "','token':'" + user.getString("token") + "'}");
    }

    static String with(JSONObject user, JSONObject binding, String json) {
        // Adds the user's token and the bound deviceid, replacing any keys of the same name in
        // json.
        return new JSONObject(json).put("token", user.getString("token")).put("deviceid", binding.getString("deviceid")).toString();
    }
}
