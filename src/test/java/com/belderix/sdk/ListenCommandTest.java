/*
 * Checks that a listener started through Fog2sdk hears, over MQTT, what the device publishes after
 * commands sent through the cloud. Everything the listener hears is queued under startListenDevice
 * after its first "listening" reply, so tests read messages in order with heard() and use a
 * one-second poll to show that nothing more arrives.
 */
package com.belderix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import com.belderix.helper.FogErrCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Listening to a device over MQTT and commanding it through the cloud. */
class ListenCommandTest extends StandInsHarness {

    /**
     * Listener arguments: the extra JSON plus the broker on mqttPort, the device's id and a client
     * id made from it, which differs per test because each deviceid is random.
     */
    private String listen(JSONObject binding, String more) {
        return new JSONObject(more).put("host", "127.0.0.1").put("port", mqttPort).put("username", "u").put("password", "p")
                .put("deviceid", binding.getString("deviceid")).put("clientid", "phone-" + binding.getString("deviceid")).toString();
    }

    private String command(JSONObject user, JSONObject binding, String more) {
        // Adds the binding's devicepw, which the cloud checks before passing the command on; a
        // wrong one is refused with 403 further down.
        return new JSONObject(with(user, binding, more)).put("devicepw", binding.getString("devicepw")).toString();
    }

    /** The next message on the listener: its topic and payload. */
    private JSONObject heard() throws InterruptedException {
        // Each message the listener hears arrives as one more success reply of startListenDevice,
        // its data holding topic and payload.
        return next("startListenDevice", "success").getJSONObject("data");
    }

    @Test
    void listenedDeviceAnswersEachCommandWithItsNewState() throws Exception {
        JSONObject user = signIn("jack");
        JSONObject binding = bind(user);
        assertEquals("listening", ok("startListenDevice", listen(binding, "{}")).getString("message"));
        ok("sendCommand", command(user, binding, "{'command':'{\"power\":\"on\"}'}"));
        JSONObject status = heard();
        assertEquals("device/" + device.deviceid + "/status", status.getString("topic"));
        assertEquals("{\"power\":\"on\"}", status.getString("payload"));
        ok("sendCommand", command(user, binding, "{'command':'{\"level\":3}'}"));
        assertEquals(3, new JSONObject(heard().getString("payload")).getInt("level"));
        ok("stopListenDevice", "{}");
        // The stop is answered under stopListenDevice, and the listener's own queue also gets a
        // last "listening stopped" reply.
        assertEquals("listening stopped", next("startListenDevice", "success").getString("message"));
        ok("sendCommand", command(user, binding, "{'command':'{\"level\":4}'}"));
        // Nothing more may arrive within one second once listening has stopped.
        assertNull(replies("startListenDevice").poll(1, TimeUnit.SECONDS));
    }

    @Test
    void addedListenerHearsItsTopicUntilRemoved() throws Exception {
        JSONObject user = signIn("kate");
        JSONObject binding = bind(user);
        String commands = "device/" + device.deviceid + "/command";
        ok("startListenDevice", listen(binding, "{}"));
        ok("addDeviceListener", "{'topic':'" + commands + "','qos':1}");
        // With the command topic also subscribed, the command itself is heard first and the status
        // that follows it second.
        ok("sendCommand", command(user, binding, "{'command':'{\"power\":\"on\"}','commandtype':'raw'}"));
        assertEquals(commands, heard().getString("topic"));
        heard();
        ok("removeDeviceListener", "{'topic':'" + commands + "'}");
        ok("sendCommand", command(user, binding, "{'command':'{\"power\":\"off\"}'}"));
        assertEquals("device/" + device.deviceid + "/status", heard().getString("topic"));
        assertNull(replies("startListenDevice").poll(1, TimeUnit.SECONDS));
        ok("stopListenDevice", "{}");
    }

    @Test
    void listenAndCommandRules() throws Exception {
        String paraEmpty = FogErrCode._PARA_EMPTY.toString();
        assertEquals(paraEmpty, refused("startListenDevice", "{'host':'127.0.0.1'}").toString());
        assertEquals(paraEmpty, refused("sendCommand", "{'deviceid':'d','command':'{}','token':'t'}").toString());
        assertEquals(paraEmpty, refused("addDeviceListener", "{}").toString());
        assertEquals(paraEmpty, refused("removeDeviceListener", "{}").toString());
        // Stopping when nothing is listening is refused.
        refused("stopListenDevice", "{}");
        JSONObject user = signIn("leo");
        JSONObject binding = bind(user);
        assertEquals(403, refused("sendCommand", with(user, binding, "{'command':'{}','devicepw':'wrong'}")).getInt("code"));
        // With topic set to the command topic, the first message heard is the command as the cloud
        // forwards it.
        ok("startListenDevice", listen(binding, "{'topic':'device/" + device.deviceid + "/command'}"));
        ok("sendCommand", command(user, binding, "{'command':'{\"power\":\"on\"}'}"));
        // A command sent without commandtype is expected to reach the device with commandtype
        // json.
        assertEquals("json", new JSONObject(heard().getString("payload")).getString("commandtype"));
        ok("stopListenDevice", "{}");
    }
}
