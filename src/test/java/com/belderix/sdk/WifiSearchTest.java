/*
 * Checks getSSID, EasyLink and device search: EasyLink datagrams go to this test's Device through
 * the easylink.port setting, and the search must report that device at an address that bindDevice
 * accepts. The rules test checks the cases that must be refused or stay silent.
 */
package com.belderix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import com.belderix.helper.FogErrCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** getSSID, EasyLink and device search, against the device stand-in. */
class WifiSearchTest extends StandInsHarness {

    @Test
    void getSSIDAnswersTheSetting() throws Exception {
        System.setProperty("wifi.ssid", "Cafe");
        assertEquals("Cafe", ok("getSSID", "{}").getString("ssid"));
    }

    @Test
    void easyLinkPutsTheDeviceOnWifiThenSearchFindsItAndItBinds() throws Exception {
        // The first reply comes at once; the second comes only after the 1000 ms of sending are
        // over.
        assertEquals("success", ok("startEasyLink", "{'ssid':'HomeWiFi','password':'secret','runSecond':1000,'sleeptime':100}").getString("message"));
        assertEquals("EasyLink ended after 1000 ms", next("startEasyLink", "success").getString("message"));
        assertEquals("searching", ok("startSearchDevices", "{}").getString("message"));
        JSONObject found = null;
        // Each search reply lists every device resolved so far, so replies are read until one
        // holds this test's deviceid.
        while (found == null) {
            JSONArray devices = next("startSearchDevices", "success").getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (device.deviceid.equals(devices.getJSONObject(i).optString("deviceid"))) {
                    found = devices.getJSONObject(i);
                }
            }
        }
        ok("stopSearchDevices", "{}");
        // The device must be advertised with the port of its HTTP server, which bindDevice then
        // reaches.
        assertEquals(device.http.getAddress().getPort(), found.getInt("port"));
        JSONObject user = signIn("ivy");
        JSONObject binding = ok("bindDevice", "{'ip':'" + found.getString("ip") + "','port':'" + found.getInt("port") + "','token':'" + user.getString("token") + "'}");
        assertEquals(device.deviceid, binding.getString("deviceid"));
    }

    @Test
    void easyLinkAndSearchRules() throws Exception {
        assertEquals(FogErrCode._PARA_EMPTY.toString(), refused("startEasyLink", "{'password':'secret'}").toString());
        // A socket of its own on the EasyLink port catches any datagram that the calls below might
        // send.
        try (DatagramSocket wifi = new DatagramSocket(0)) {
            System.setProperty("easylink.port", String.valueOf(wifi.getLocalPort()));
            wifi.setSoTimeout(1000);
            send("startEasyLink", "{'ssid':'HomeWiFi','runSecond':-1}");
            send("startEasyLink", "{'ssid':'HomeWiFi','sleeptime':-1}");
            assertThrows(SocketTimeoutException.class, () -> wifi.receive(new DatagramPacket(new byte[2048], 2048)));
            // poll without a timeout only looks at what is queued now, after the one-second
            // receive wait above.
            assertNull(replies("startEasyLink").poll());
        }
        System.setProperty("easylink.port", String.valueOf(easyLinkPort));
        ok("startSearchDevices", "{}");
        ok("stopSearchDevices", "{}");
        ok("startEasyLink", "{'ssid':'HomeWiFi','password':'secret','runSecond':300}");
        // After stopSearchDevices, this EasyLink run must bring no search reply within eight
        // seconds.
        assertNull(replies("startSearchDevices").poll(8, TimeUnit.SECONDS));
    }
}
