/*
 * The HTTP server starts before the Wi-Fi thread because the mDNS record advertises its port. The
 * daemon thread keeps receiving after any packet that is not JSON or lacks ssid or password, and
 * ends once registration succeeds. State changes only in the MQTT callback; keys are overwritten
 * but never removed, and each parsed command republishes the whole state.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a device, on loopback: its HTTP port answers its deviceid; on its EasyLink UDP port
 * it takes the Wi-Fi, prints it, and only then registers over mDNS as _easylink._tcp.local.; over
 * MQTT each command (a JSON object) is merged into its state, which it publishes on its status topic.
 */
public class Device {
    public final String deviceid;
    public final HttpServer http;
    private final JSONObject state = new JSONObject();
    private final MqttClient mqtt;

    public Device(String deviceid, String host, int httpPort, int easyLinkPort, int mqttPort) throws IOException, MqttException {
        this.deviceid = deviceid;
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] body = new JSONObject().put("deviceid", deviceid).toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        DatagramSocket easyLink = new DatagramSocket(new InetSocketAddress(host, easyLinkPort));
        Thread wifi = new Thread(() -> joinWifi(easyLink, host));
        wifi.setDaemon(true);
        wifi.start();
        mqtt = new MqttClient("tcp://" + host + ":" + mqttPort, "device-" + deviceid, new MemoryPersistence());
        mqtt.connect();
        mqtt.subscribe("device/" + deviceid + "/command", (topic, message) -> command(new String(message.getPayload(), UTF_8)));
    }

    private void joinWifi(DatagramSocket easyLink, String host) {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (true) {
            try {
                easyLink.receive(packet);
                JSONObject wifi = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
                System.out.println("device " + deviceid + ": joined Wi-Fi " + wifi.getString("ssid") + " with password " + wifi.getString("password")
                        + ", extraData " + wifi.optString("extraData"));
                JmDNS.create(InetAddress.getByName(host)).registerService(ServiceInfo.create("_easylink._tcp.local.", "device-" + deviceid,
                        http.getAddress().getPort(), 0, 0, Map.of("deviceid", deviceid)));
                return;
            } catch (IOException | JSONException e) {
                System.out.println("device " + deviceid + ": no Wi-Fi taken: " + e.getMessage());
            }
        }
    }

    private void command(String message) throws MqttException {
        try {
            JSONObject command = new JSONObject(message);
            JSONObject change = new JSONObject(command.getString("command"));
            change.keySet().forEach(key -> state.put(key, change.get(key)));
            System.out.println("device " + deviceid + ": " + command.getString("commandtype") + " command " + change + ", state " + state);
        } catch (JSONException e) {
            System.out.println("device " + deviceid + ": not a JSON object command: " + message);
            return;
        }
        mqtt.publish("device/" + deviceid + "/status", new MqttMessage(state.toString().getBytes(UTF_8)));
    }
}
