package com.mico.micosdk;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import com.belderix.callbacks.ControlDeviceCallBack;
import com.belderix.callbacks.EasyLinkCallBack;
import com.belderix.callbacks.ManageDeviceCallBack;
import com.belderix.callbacks.MiCOCallBack;
import com.belderix.callbacks.SearchDeviceCallBack;
import com.belderix.helper.ListenDevParFog;
import com.belderix.helper.ScheduleTaskParam;
import com.belderix.helper.ShareDeviceParams;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the device-cloud SDK's device calls. Binding, sharing, tasks and sendCommand are
 * calls to the cloud (CloudCall); EasyLink sends UDP datagrams, search browses mDNS (jmdns) and
 * listening is an MQTT client (paho), all on the settings' address, loopback by default.
 */
public class MiCODevice {
    private static final String[] SCHEDULE = {"device_id", "task_id", "commands", "enable", "month", "day_of_month", "day_of_week", "hour", "minute"};
    private static final String[] DELAY = {"device_id", "task_id", "commands", "enable", "second"};

    private static final String LAN_HOST = System.getProperty("lan.host", "127.0.0.1");
    private Thread easyLink;
    private JmDNS search;
    private MqttClient listening;

    /** The app context is not needed by this replacement. */
    public MiCODevice(Object context) {
    }

    /** The Wi-Fi that the phone is on: there is no Wi-Fi here, so it is a setting. */
    public String getSSID() {
        return System.getProperty("wifi.ssid", "HomeWiFi");
    }

    /**
     * Answers "success", then sends ssid, password and extraData every sleeptime ms to the EasyLink
     * port until runSecond ms pass, which ends with a last message, or until stopEasyLink.
     */
    public synchronized void startEasyLink(String ssid, String password, int runSecond, int sleeptime, EasyLinkCallBack callback, String extraData) {
        stopEasyLink();
        byte[] data = new JSONObject(Map.of("ssid", ssid, "password", password, "extraData", extraData)).toString().getBytes(UTF_8);
        InetSocketAddress target = new InetSocketAddress(LAN_HOST, Integer.getInteger("easylink.port", 8090));
        easyLink = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (long end = System.currentTimeMillis() + runSecond; System.currentTimeMillis() < end; Thread.sleep(sleeptime)) {
                    socket.send(new DatagramPacket(data, data.length, target));
                }
                callback.onSuccess("EasyLink ended after " + runSecond + " ms");
            } catch (InterruptedException stopped) {
                // stopEasyLink answers for itself.
            } catch (IOException e) {
                callback.onFailure(-1, "EasyLink failed: " + e.getMessage());
            }
        });
        callback.onSuccess("success");
        easyLink.start();
    }

    public synchronized void stopEasyLink(EasyLinkCallBack callback) {
        stopEasyLink();
        callback.onSuccess("EasyLink stopped");
    }

    private void stopEasyLink() {
        if (easyLink != null) {
            easyLink.interrupt();
            easyLink = null;
        }
    }

    /** Browses the service type; onDevicesFind gets every device resolved so far. */
    public synchronized void startSearchDevices(String serviceType, SearchDeviceCallBack callback) {
        stopSearch();
        try {
            search = JmDNS.create(InetAddress.getByName(LAN_HOST));
        } catch (IOException e) {
            callback.onFailure(-1, "search failed: " + e.getMessage());
            return;
        }
        callback.onSuccess("searching");
        Map<String, JSONObject> found = new LinkedHashMap<>();
        search.addServiceListener(serviceType, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                JSONObject device = new JSONObject().put("name", event.getName()).put("ip", event.getInfo().getHostAddresses()[0]).put("port", event.getInfo().getPort());
                for (String key : Collections.list(event.getInfo().getPropertyNames())) {
                    device.put(key, event.getInfo().getPropertyString(key));
                }
                synchronized (found) {
                    found.put(event.getName(), device);
                    callback.onDevicesFind(new JSONArray(found.values()));
                }
            }
        });
    }

    public synchronized void stopSearchDevices(SearchDeviceCallBack callback) {
        stopSearch();
        callback.onSuccess("search stopped");
    }

    private void stopSearch() {
        if (search != null) {
            try {
                search.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            search = null;
        }
    }

    /**
     * Connects to the broker, subscribes to the topics (the device's status topic when none is
     * given) and hands each message on as onDeviceStatusReceived(0, {"topic", "payload"}).
     */
    public synchronized void startListenDevice(ListenDevParFog params, ControlDeviceCallBack callback) {
        try {
            stopListening();
            MqttClient client = new MqttClient((params.isencrypt ? "ssl://" : "tcp://") + params.host + ":" + params.port, params.clientID, new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    callback.onFailure(-1, "connection lost: " + cause.getMessage());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    callback.onDeviceStatusReceived(0, new JSONObject().put("topic", topic).put("payload", new String(message.getPayload(), UTF_8)).toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(params.userName);
            options.setPassword(params.passWord.toCharArray());
            client.connect(options);
            client.subscribe(params.topicFilters != null ? params.topicFilters : new String[] {"device/" + params.deviceid + "/status"});
            listening = client;
            callback.onSuccess("listening");
        } catch (MqttException e) {
            callback.onFailure(e.getReasonCode(), "listen failed: " + e.getMessage());
        }
    }

    public synchronized void addDeviceListener(String topic, int qos, ControlDeviceCallBack callback) {
        try {
            listeningClient().subscribe(topic, qos);
            callback.onSuccess("subscribed to " + topic);
        } catch (MqttException e) {
            callback.onFailure(e.getReasonCode(), e.getMessage());
        }
    }

    public synchronized void removeDeviceListener(String topic, ControlDeviceCallBack callback) {
        try {
            listeningClient().unsubscribe(topic);
            callback.onSuccess("unsubscribed from " + topic);
        } catch (MqttException e) {
            callback.onFailure(e.getReasonCode(), e.getMessage());
        }
    }

    public synchronized void stopListenDevice(ControlDeviceCallBack callback) {
        try {
            listeningClient();
            stopListening();
            callback.onSuccess("listening stopped");
        } catch (MqttException e) {
            callback.onFailure(e.getReasonCode(), e.getMessage());
        }
    }

    private MqttClient listeningClient() throws MqttException {
        if (listening == null) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return listening;
    }

    private void stopListening() throws MqttException {
        if (listening != null) {
            MqttClient client = listening;
            listening = null;
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        }
    }

    /** The cloud checks that the user holds the device and the devicepw, then hands the command on. */
    public void sendCommand(String deviceid, String devicepw, String command, String commandtype, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/devices/command", Map.of("deviceid", deviceid, "devicepw", devicepw, "command", command, "commandtype", commandtype), token, callback);
    }

    /** Asks the device at ip:port for its deviceid, then binds it on the cloud. */
    public void bindDevice(String ip, String port, ManageDeviceCallBack callback, String token) {
        String deviceid;
        try {
            deviceid = new JSONObject(CloudCall.send(HttpRequest.newBuilder(URI.create("http://" + ip + ":" + port + "/")).build()).body()).getString("deviceid");
        } catch (Exception e) {
            callback.onFailure(-1, "device not reached: " + e.getMessage());
            return;
        }
        CloudCall.post("/devices/bind", Map.of("deviceid", deviceid), token, callback);
    }

    public void unBindDevice(String deviceid, ManageDeviceCallBack callback, String token) {
        CloudCall.post("/devices/unbind", Map.of("deviceid", deviceid), token, callback);
    }

    public void getDeviceList(MiCOCallBack callback, String token) {
        CloudCall.post("/devices/list", Map.of(), token, callback);
    }

    public void getDeviceInfo(String deviceid, MiCOCallBack callback, String token) {
        CloudCall.post("/devices/info", Map.of("deviceid", deviceid), token, callback);
    }

    public void updateDeviceAlias(String deviceid, String alias, ManageDeviceCallBack callback, String token) {
        CloudCall.post("/devices/alias", Map.of("deviceid", deviceid, "alias", alias), token, callback);
    }

    public void getShareVerCode(String deviceid, ManageDeviceCallBack callback, String token) {
        CloudCall.post("/devices/sharecode", Map.of("deviceid", deviceid), token, callback);
    }

    public void addDeviceByVerCode(ShareDeviceParams params, ManageDeviceCallBack callback, String token) {
        CloudCall.post("/devices/addbyvercode", new JSONObject(params, "bindvercode", "role", "bindingtype", "iscallback", "deviceid", "devicepw", "granttimes"), token, callback);
    }

    public void getMemberList(String deviceid, MiCOCallBack callback, String token) {
        CloudCall.post("/devices/members", Map.of("deviceid", deviceid), token, callback);
    }

    public void removeBindRole(String deviceid, String enduserid, MiCOCallBack callback, String token) {
        CloudCall.post("/devices/removerole", Map.of("deviceid", deviceid, "enduserid", enduserid), token, callback);
    }

    public void createScheduleTask(ScheduleTaskParam task, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/create", new JSONObject(task, SCHEDULE).put("tasktype", 0), token, callback);
    }

    public void updateScheduleTask(ScheduleTaskParam task, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/update", new JSONObject(task, SCHEDULE).put("tasktype", 0), token, callback);
    }

    public void createDelayTask(ScheduleTaskParam task, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/create", new JSONObject(task, DELAY).put("tasktype", 1), token, callback);
    }

    public void updateDelayTask(ScheduleTaskParam task, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/update", new JSONObject(task, DELAY).put("tasktype", 1), token, callback);
    }

    /** tasktype 0 lists the schedule tasks, 1 the delay tasks. */
    public void getTaskList(String deviceid, int tasktype, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/list", Map.of("device_id", deviceid, "tasktype", tasktype), token, callback);
    }

    public void deleteTask(String deviceid, String taskid, ControlDeviceCallBack callback, String token) {
        CloudCall.post("/tasks/delete", Map.of("device_id", deviceid, "task_id", taskid), token, callback);
    }
}
