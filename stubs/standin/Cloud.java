package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the device cloud: HTTP on loopback, everything kept in memory, with an embedded MQTT
 * broker (moquette, anonymous). A verification code is printed on this console, standing in for the
 * message a user would get. A command goes to the device's topic device/{deviceid}/command. main
 * starts it with one device stand-in.
 */
public class Cloud {
    private static final SecureRandom RANDOM = new SecureRandom();
    public final HttpServer http;
    public final Server broker = new Server();
    /** appid/loginname: the user {enduserid, loginname, appid, password}. */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** deviceid: {deviceid, devicepw, alias, sharecode, members {enduserid: binding}, tasks {task_id: task}}. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    private int lastTaskId;

    public Cloud(String host, int httpPort, int mqttPort) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("host", host);
        settings.setProperty("port", String.valueOf(mqttPort));
        settings.setProperty("allow_anonymous", "true");
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("telemetry_enabled", "false");
        broker.startServer(settings);
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("lan.host", "127.0.0.1");
        int mqttPort = Integer.getInteger("mqtt.port", 1883);
        int easyLinkPort = Integer.getInteger("easylink.port", 8090);
        Cloud cloud = new Cloud(host, Integer.getInteger("cloud.port", 8070), mqttPort);
        Device device = new Device(System.getProperty("device.id", "d0001"), host, Integer.getInteger("device.port", 8071), easyLinkPort, mqttPort);
        System.out.println("cloud http " + host + ":" + cloud.http.getAddress().getPort() + ", mqtt " + host + ":" + mqttPort
                + "; device " + device.deviceid + " http " + host + ":" + device.http.getAddress().getPort() + ", easylink udp " + host + ":" + easyLinkPort);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^token ", "");
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)), token);
        } catch (RuntimeException e) {
            status = e instanceof Refused refused ? refused.status : 400;
            answer = new JSONObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, JSONObject in, String token) {
        String userKey = in.optString("appid") + "/" + in.optString("loginname");
        switch (path) {
            case "/users/vercode":
                String code = code();
                verifyCodes.put(userKey, code);
                System.out.println("cloud: verification code for " + userKey + ": " + code);
                return new JSONObject().put("message", "verification code sent");
            case "/users/vercode/check":
                if (!in.getString("vercode").equals(verifyCodes.get(userKey))) {
                    throw new Refused(400, "wrong verification code");
                }
                verifyCodes.remove(userKey);
                return session(users.computeIfAbsent(userKey, key -> new JSONObject().put("enduserid", UUID.randomUUID().toString())
                        .put("loginname", in.getString("loginname")).put("appid", in.getString("appid"))));
            case "/users/login":
                JSONObject known = users.get(userKey);
                if (known == null || !in.getString("password").equals(known.optString("password", null))) {
                    throw new Refused(401, "wrong loginname or password");
                }
                return session(known);
        }
        JSONObject user = tokens.get(token);
        if (user == null) {
            throw new Refused(401, "unknown token");
        }
        String enduserid = user.getString("enduserid");
        switch (path) {
            case "/users/password":
                user.put("password", in.getString("password"));
                return new JSONObject().put("message", "password set");
            case "/users/token/refresh":
                tokens.remove(token);
                return session(user);
            case "/devices/bind":
                String deviceid = in.getString("deviceid");
                if (devices.containsKey(deviceid)) {
                    throw new Refused(409, "device is already bound");
                }
                JSONObject device = new JSONObject().put("deviceid", deviceid).put("devicepw", code()).put("alias", deviceid)
                        .put("members", new JSONObject()).put("tasks", new JSONObject());
                devices.put(deviceid, device);
                return bind(device, user, 1, "home", 0, false);
            case "/devices/addbyvercode":
                device = devices.get(in.getString("deviceid"));
                if (device == null || !in.getString("bindvercode").equals(device.optString("sharecode"))
                        || !in.getString("devicepw").equals(device.getString("devicepw"))) {
                    throw new Refused(403, "wrong share code or devicepw");
                }
                return bind(device, user, in.getInt("role"), in.getString("bindingtype"), in.getInt("granttimes"), in.getBoolean("iscallback"));
            case "/devices/list":
                JSONArray list = new JSONArray();
                devices.values().stream().filter(held -> held.getJSONObject("members").has(enduserid)).forEach(held -> list.put(binding(held, enduserid)));
                return new JSONObject().put("devices", list);
        }
        JSONObject device = devices.get(in.has("device_id") ? in.getString("device_id") : in.getString("deviceid"));
        if (device == null || !device.getJSONObject("members").has(enduserid)) {
            throw new Refused(403, "the device is not bound to this user");
        }
        JSONObject members = device.getJSONObject("members");
        JSONObject tasks = device.getJSONObject("tasks");
        switch (path) {
            case "/devices/info":
                return binding(device, enduserid);
            case "/devices/alias":
                device.put("alias", in.getString("alias"));
                return binding(device, enduserid);
            case "/devices/unbind":
                return unbind(device, enduserid);
            case "/devices/removerole":
                if (!members.has(in.getString("enduserid"))) {
                    throw new Refused(404, "no such member");
                }
                return unbind(device, in.getString("enduserid"));
            case "/devices/sharecode":
                device.put("sharecode", code());
                return new JSONObject().put("deviceid", device.get("deviceid")).put("vercode", device.get("sharecode"));
            case "/devices/members":
                JSONArray list = new JSONArray();
                members.keySet().forEach(member -> list.put(new JSONObject(members.getJSONObject(member).toMap()).put("enduserid", member)));
                return new JSONObject().put("members", list);
            case "/devices/command":
                if (!in.getString("devicepw").equals(device.getString("devicepw"))) {
                    throw new Refused(403, "wrong devicepw");
                }
                byte[] command = new JSONObject().put("command", in.getString("command")).put("commandtype", in.getString("commandtype")).toString().getBytes(UTF_8);
                broker.internalPublish(MqttMessageBuilders.publish().topicName("device/" + device.getString("deviceid") + "/command")
                        .qos(MqttQoS.AT_LEAST_ONCE).retained(false).payload(Unpooled.copiedBuffer(command)).build(), "cloud");
                return new JSONObject().put("message", "command sent");
            case "/tasks/create":
                in.put("task_id", String.valueOf(++lastTaskId));
                tasks.put(in.getString("task_id"), in);
                return in;
            case "/tasks/update":
                JSONObject task = tasks.optJSONObject(in.getString("task_id"));
                if (task == null || task.getInt("tasktype") != in.getInt("tasktype")) {
                    throw new Refused(404, "no such task");
                }
                tasks.put(in.getString("task_id"), in);
                return in;
            case "/tasks/list":
                JSONArray kept = new JSONArray();
                tasks.keySet().stream().map(tasks::getJSONObject).filter(t -> t.getInt("tasktype") == in.getInt("tasktype")).forEach(kept::put);
                return new JSONObject().put("tasks", kept);
            case "/tasks/delete":
                if (tasks.remove(in.getString("task_id")) == null) {
                    throw new Refused(404, "no such task");
                }
                return new JSONObject().put("message", "task deleted");
        }
        throw new Refused(404, "no such call: " + path);
    }

    private JSONObject session(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return new JSONObject().put("token", token).put("enduserid", user.get("enduserid")).put("loginname", user.get("loginname"));
    }

    private JSONObject bind(JSONObject device, JSONObject user, int role, String bindingtype, int granttimes, boolean iscallback) {
        device.getJSONObject("members").put(user.getString("enduserid"), new JSONObject().put("loginname", user.get("loginname"))
                .put("role", role).put("bindingtype", bindingtype).put("granttimes", granttimes).put("iscallback", iscallback));
        return binding(device, user.getString("enduserid"));
    }

    /** What a member sees of a device: its deviceid, devicepw and alias, with the member's binding. */
    private JSONObject binding(JSONObject device, String enduserid) {
        return new JSONObject(device.getJSONObject("members").getJSONObject(enduserid).toMap())
                .put("deviceid", device.get("deviceid")).put("devicepw", device.get("devicepw")).put("alias", device.get("alias"));
    }

    /** The device is forgotten, tasks and all, once no member is left. */
    private JSONObject unbind(JSONObject device, String enduserid) {
        JSONObject members = device.getJSONObject("members");
        members.remove(enduserid);
        if (members.isEmpty()) {
            devices.remove(device.getString("deviceid"));
        }
        return new JSONObject().put("message", "unbound");
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
