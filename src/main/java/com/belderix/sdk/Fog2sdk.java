/*
 * Connects JavaScript calls in a UZModule web view to the MiCOUser account calls and MiCODevice
 * device calls. Most jsmethod_ entries read their arguments from the UZModuleContext, check the
 * required ones with checkAndCallBack, and fill in defaults for optional ones. They then call the
 * SDK with an anonymous callback that wraps each result through FogErrCode. One-shot replies go
 * through execCallBack and the shared mJsCallback slot. Device search and device listening send
 * repeated events, so they keep their contexts in mNDSCallBack and mqttCallBack, which their stop
 * methods clear.
 */
package com.belderix.sdk;

import com.mico.micosdk.MiCODevice;
import com.mico.micosdk.MiCOUser;
import com.belderix.callbacks.ControlDeviceCallBack;
import com.belderix.callbacks.EasyLinkCallBack;
import com.belderix.callbacks.ManageDeviceCallBack;
import com.belderix.callbacks.MiCOCallBack;
import com.belderix.callbacks.SearchDeviceCallBack;
import com.belderix.helper.FogErrCode;
import com.belderix.helper.FunctionHelper;
import com.belderix.helper.ListenDevParFog;
import com.belderix.helper.MiCO;
import com.belderix.helper.ScheduleTaskParam;
import com.belderix.helper.ShareDeviceParams;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fog2sdk extends UZModule {


    /**
     * Three reply slots. mJsCallback is overwritten by every method that replies through
     * execCallBack, so an SDK callback goes to whichever context is stored when it fires.
     * mNDSCallBack is used only by the device-search pair, and mqttCallBack only by
     * startListenDevice and stopListenDevice. Because they are separate, a one-shot call made
     * while a search or a listener runs does not take over their event stream.
     */
    private UZModuleContext mJsCallback,mNDSCallBack = null,mqttCallBack = null;
    private MiCOUser micoUser = new MiCOUser();
    /**
     * Field initializers run after super(webView) returns, so getContext() is called on a module
     * the superclass has already set up.
     */
    private MiCODevice micodev = new MiCODevice(getContext());
    /**
     * Every reply payload in this class is built by this helper: setSuccJson or setSuccess for
     * results, and setFailureJsonCode for SDK failures.
     */
    private FogErrCode errorCode = new FogErrCode();

    public Fog2sdk(UZWebView webView) {
        super(webView);
    }

    /**
     * Sends the same request as jsmethod_getVerifyCode, with the same arguments and replies.
     */
    public void jsmethod_test(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String loginname = moduleContext.optString("loginname");
        String appid = moduleContext.optString("appid");
        // When the check fails, the _PARA_EMPTY error has already been sent and mJsCallback
        // cleared, so the SDK is never called.
        if (checkAndCallBack(true,loginname,appid)){
            micoUser.getVerifyCode(loginname, appid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            });

        }
    }

    /**
     * Only a rejected host gets a reply. When the host is accepted, MiCO.init runs and no success
     * is sent back. The context stays in mJsCallback until the next call replaces it.
     */
    public void jsmethod_init(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String host = moduleContext.optString("host");
        if (checkAndCallBack(true,host)){
            MiCO.init(host);
        }
    }

    /**
     * Requires both loginname and appid. Replies once with the SDK message wrapped by setSuccJson,
     * or once with the error code and message, and then releases the JS function.
     */
    public void jsmethod_getVerifyCode(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String loginname = moduleContext.optString("loginname");
        String appid = moduleContext.optString("appid");
        if (checkAndCallBack(true,loginname,appid)){
            micoUser.getVerifyCode(loginname, appid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            });

        }
    }

    /**
     * Requires all three of loginname, vercode and appid. If any one is rejected, the call ends
     * with _PARA_EMPTY before reaching the SDK.
     */
    public void jsmethod_checkVerifyCode(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String loginname = moduleContext.optString("loginname");
        String vercode = moduleContext.optString("vercode");
        String appid = moduleContext.optString("appid");
        if (checkAndCallBack(true,loginname,vercode,appid)){
            micoUser.checkVerifyCode(loginname, vercode, appid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            });

        }
    }

    /**
     * The token is checked with the password but given to setPassword after the callback,
     * following the argument order that setPassword takes.
     */
    public void jsmethod_setPassword(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String password = moduleContext.optString("password");
        String token= moduleContext.optString("token");
        if (checkAndCallBack(true,password,token)){
            micoUser.setPassword(password, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            },token);

        }
    }

    /**
     * Requires loginname, password and appid. The SDK's success message is forwarded unchanged
     * inside setSuccJson.
     */
    public void jsmethod_login(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String loginname = moduleContext.optString("loginname");
        String password = moduleContext.optString("password");
        String appid = moduleContext.optString("appid");
        if (checkAndCallBack(true,loginname,password,appid)){
            micoUser.login(loginname, password, appid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            });

        }
    }

    /**
     * Only the token is required. The reply follows the same one-shot success or error pattern as
     * the other account calls.
     */
    public void jsmethod_refreshToken(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,token)){
            micoUser.refreshToken(token,new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            });

        }
    }

    /**
     * Like most device calls here, the token is passed as the last argument after the callback,
     * not before it.
     */
    public void jsmethod_getMemberList(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid,token)){
            micodev.getMemberList(deviceid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            },token);

        }
    }

    /**
     * Requires deviceid, enduserid and token together. The reply is one-shot and releases the JS
     * function.
     */
    public void jsmethod_removeBindRole(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String enduserid = moduleContext.optString("enduserid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid,enduserid,token)){
            micodev.removeBindRole(deviceid, enduserid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            },token);
        }
    }

    /**
     * Takes no arguments and replies at once. The ssid is quoted as a JSON string value.
     */
    public void jsmethod_getSSID(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        execCallBack("success", new JSONObject().put("ssid", micodev.getSSID()), true);
    }

    /**
     * runSecond and sleeptime default when their value is 0. A negative value matches neither
     * default nor the later positive test, so the call sends no reply at all and leaves this
     * context in mJsCallback.
     */
    public void jsmethod_startEasyLink(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String ssid = moduleContext.optString("ssid");
        String password = moduleContext.optString("password");
        int runSecond = moduleContext.optInt("runSecond");
        int sleeptime= moduleContext.optInt("sleeptime");
        String extraData = moduleContext.optString("extraData");
        // Example: the caller omits runSecond, so optInt gives 0 here and runSecond becomes 60000.
        // A caller value of 5000 is kept as is.
        if (runSecond == 0){
            runSecond = 60000;
        }
        if (sleeptime == 0){
            sleeptime = 20;
        }
        // The && stops at the first false test. An ssid that fails the check is reported with
        // _PARA_EMPTY, while a non-positive runSecond or sleeptime ends the call silently.
        if (checkAndCallBack(true,ssid) && runSecond > 0 && sleeptime > 0){
            micodev.startEasyLink(ssid, password, runSecond, sleeptime, new EasyLinkCallBack() {
                @Override
                public void onSuccess(String message) {
                    // The "keep" type is delivered as success. A message equal to "success" keeps
                    // the JS function and the slot, so later messages reach the same caller. Any
                    // other message is delivered once and then releases both.
                    if ("success".equals(message)){
                        execCallBack("keep", errorCode.setSuccJson("{\"message\":\"" + message + "\"}"), false);
                    }else {
                        execCallBack("keep", errorCode.setSuccJson("{\"message\":\"" + message + "\"}"), true);
                    }
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }}, extraData);
        }
    }

    /**
     * Takes no arguments. Storing this context replaces any startEasyLink context still in
     * mJsCallback, so only the stop result reaches JavaScript from here on.
     */
    public void jsmethod_stopEasyLink(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        micodev.stopEasyLink(new EasyLinkCallBack() {
            @Override
            public void onSuccess(String message) {
                execCallBack("success", errorCode.setSuccJson("{\"message\":\"" + message + "\"}"), true);
            }

            @Override
            public void onFailure(int errorcode, String message) {
                execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
            }
        });
    }

    /**
     * Keeps its context in mNDSCallBack rather than mJsCallback, so one-shot calls made during a
     * search do not redirect the stream of found devices.
     */
    public void jsmethod_startSearchDevices(final UZModuleContext moduleContext){
        mNDSCallBack = moduleContext;
        // The fixed DNS-SD service type that the search looks for. Callers cannot choose another
        // type.
        String serviceName = "_easylink._tcp.local.";
        micodev.startSearchDevices(serviceName,new SearchDeviceCallBack() {
            @Override
            public void onSuccess(String message) {
                // Passing false keeps the search's JS function registered, because onDevicesFind
                // replies follow on the same context.
                mNDSCallBack.success(errorCode.setSuccJson("{\"message\":\"" + message + "\"}"), false);
            }

            @Override
            public void onFailure(int errorcode, String message) {
                // An error releases the JS function. mNDSCallBack itself is only cleared by
                // stopSearchDevices.
                mNDSCallBack.error(null, errorCode.setFailureJsonCode(errorcode, message), true);
            }

            @Override
            public void onDevicesFind(JSONArray deviceStatus) {
                // mNDSCallBack is set to null when stopSearchDevices completes, so devices found
                // after that are dropped instead of sent.
                if (mNDSCallBack != null) {
                    // The found array is placed under the key "devices". Example: two devices
                    // produce {"devices":[{…},{…}]} before setSuccJson wraps it.
                    mNDSCallBack.success(errorCode.setSuccJson("{\"devices\":" + deviceStatus.toString() + "}"), false);

                }
            }

        });

    }

    /**
     * The stop result goes to this caller through mJsCallback. The search context is not called
     * again.
     */
    public void jsmethod_stopSearchDevices(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        micodev.stopSearchDevices(new SearchDeviceCallBack() {
            @Override
            public void onSuccess(String message) {
                execCallBack("success", errorCode.setSuccJson("{\"message\":\"" + message + "\"}"), true);
                // Clearing the slot on both success and failure ends delivery of search events,
                // whatever the SDK reports.
                mNDSCallBack = null;
            }

            @Override
            public void onFailure(int errorcode, String message) {
                execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                mNDSCallBack = null;
            }
        });
    }

    /**
     * The ip and token are required. port is read and forwarded but is not part of the check.
     */
    public void jsmethod_bindDevice(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String ip = moduleContext.optString("ip");
        String port = moduleContext.optString("port");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,ip, token)){
            micodev.bindDevice(ip, port, new ManageDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Unbinds by deviceid. It needs the same two arguments, and gives the same one-shot reply, as
     * getDeviceInfo.
     */
    public void jsmethod_unBindDevice(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid, token)){
            micodev.unBindDevice(deviceid, new ManageDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Only the token is required. The device list reaches JavaScript as the SDK message wrapped by
     * setSuccJson.
     */
    public void jsmethod_getDeviceList(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,token)){
            micodev.getDeviceList( new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Requires deviceid and token. The reply is one-shot.
     */
    public void jsmethod_getDeviceInfo(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid, token)){
            micodev.getDeviceInfo(deviceid, new MiCOCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * The new alias is read from the "devicename" key, and it must pass the check together with
     * deviceid and token.
     */
    public void jsmethod_updateDeviceAlias(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String alias = moduleContext.optString("devicename");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid,alias, token)){
            micodev.updateDeviceAlias(deviceid, alias, new ManageDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Requests a share code for deviceid. The result is forwarded unchanged inside setSuccJson.
     */
    public void jsmethod_getShareVerCode(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid, token)){
            micodev.getShareVerCode(deviceid, new ManageDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Only bindvercode, deviceid, devicepw and token are required. role and bindingtype get
     * defaults, and iscallback and granttimes are forwarded as read.
     */
    public void jsmethod_addDeviceByVerCode(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        //必填参数
        String bindvercode = moduleContext.optString("bindvercode");
        //角色参数
        int role = moduleContext.optInt("role");
        String bindingtype = moduleContext.optString("bindingtype");
        boolean iscallback = moduleContext.optBoolean("iscallback");
        String deviceid = moduleContext.optString("deviceid");
        String devicepw = moduleContext.optString("devicepw");
        String token = moduleContext.optString("token");
        int granttimes = moduleContext.optInt("granttimes");
        if (checkAndCallBack(true,bindvercode,deviceid,devicepw, token)){
            ShareDeviceParams sdp = new ShareDeviceParams();
            sdp.bindvercode = bindvercode;
            // Only 2 and 3 are kept. Example: role 2 stays 2, while a missing role (0), 1 or 4 all
            // become 3.
            if (role > 1 && role < 4){
                sdp.role =  role;
            }else {
                sdp.role =  3;
            }
            // This check is silent, because iscb is false. A rejected bindingtype is replaced with
            // "home" rather than reported.
            if (checkAndCallBack(false,bindingtype)){
                sdp.bindingtype = bindingtype;
            }else {
                sdp.bindingtype = "home";
            }
            sdp.iscallback = iscallback;
            sdp.deviceid = deviceid;
            sdp.devicepw = devicepw;
            sdp.granttimes = granttimes;
            micodev.addDeviceByVerCode(sdp, new ManageDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Replaces any earlier listener context without calling it. From then on, status events go
     * only to this caller.
     */
    public void jsmethod_startListenDevice(final UZModuleContext moduleContext){
        if (mqttCallBack != null){
            mqttCallBack = null;
        }
        mqttCallBack = moduleContext;
        String host =  moduleContext.optString("host");
        String port =  moduleContext.optString("port");
        String username =  moduleContext.optString("username");
        String password =  moduleContext.optString("password");
        String deviceid = moduleContext.optString("deviceid");
        String clientid = moduleContext.optString("clientid");
        boolean isencrypt = moduleContext.optBoolean("isencrypt");

        // A rejected parameter is reported on mqttCallBack, not through mJsCallback, so a one-shot
        // request that is still waiting keeps its slot.
        if (checkAndCallBack(false,deviceid,host,port,username,password,clientid)){
            ListenDevParFog ldp = new ListenDevParFog();
            ldp.host = host;
            ldp.port = port;
            ldp.deviceid = deviceid;
            ldp.userName = username;
            ldp.passWord = password;
            ldp.clientID = clientid;
            ldp.isencrypt = isencrypt;
            //mqtt订阅topic，可选参数
            String topic = moduleContext.optString("topic");
            if (checkAndCallBack(false,topic)){
                // Example: topic "a/b" subscribes to both "a/b" and "a/b/p2p/". Without a topic,
                // topicFilters keeps whatever value ListenDevParFog gives it.
                ldp.topicFilters = new String[]{topic, topic +"/p2p/"};
            }
            int mqtttype =  moduleContext.optInt("mqtttype");
            // Only the value 1 is copied into ldp. Any other mqtttype leaves the field as
            // ListenDevParFog initializes it.
            if (1 == mqtttype){
                ldp.mqtttype = 1;
            }

            micodev.startListenDevice(ldp, new ControlDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    // Uses setSuccess rather than setSuccJson, and keeps the JS function so that
                    // status events can follow.
                    mqttCallBack.success(errorCode.setSuccess(message),false);

                }

                @Override
                public void onFailure(int errorcode, String message) {
                    // The failure releases the listener's JS function, but mqttCallBack still
                    // holds the context until stopListenDevice clears it.
                    mqttCallBack.error(null,errorCode.setFailureJsonCode(errorcode,message),true);
                }
                @Override
                public void onDeviceStatusReceived(int code, String messages) {
                    if(mqttCallBack != null){
                        // The status payload is wrapped twice: setSuccJson wraps the message, then
                        // setMqttJson adds the status code around it.
                        mqttCallBack.success(errorCode.setMqttJson(code,errorCode.setSuccJson(messages)),false);
                    }
                }

            });

        }else {
            // Releases the JS function but leaves the context in mqttCallBack, and mJsCallback is
            // never touched here.
            mqttCallBack.error(null, FogErrCode._PARA_EMPTY, true);
        }
    }

    /**
     * deviceid, devicepw, command, commandType and token are all required. commandType defaults
     * before the check runs.
     */
    public void jsmethod_sendCommand(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String devicepw = moduleContext.optString("devicepw");
        String command = moduleContext.optString("command");
        String token = moduleContext.optString("token");
        String commandType = moduleContext.optString("commandtype");
        // A silent check. When commandType is rejected it becomes "json", so the required check
        // below does not report it as missing.
        if (!checkAndCallBack(false,commandType)){
            commandType = "json";
        }
        if (checkAndCallBack(true,deviceid,devicepw,command,commandType, token)){
            micodev.sendCommand( deviceid, devicepw, command, commandType, new ControlDeviceCallBack() {
                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }

            }, token);

        }
    }

    /**
     * Subscribes to a topic with a one-shot reply. The result is built with setSuccess, as in the
     * other listener calls.
     */
    public void jsmethod_addDeviceListener(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String topic = moduleContext.optString("topic");
        int qos = moduleContext.optInt("qos");
        if (checkAndCallBack(true,topic)){
            // qos is kept only from 0 to 2. Example: 5 or -1 become 0, while 2 stays 2.
            if (qos <= -1 || qos >= 3){
                qos = 0;
            }
            micodev.addDeviceListener( topic, qos, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccess(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            });

        }
    }

    /**
     * Requires only the topic. It replies once through mJsCallback with setSuccess.
     */
    public void jsmethod_removeDeviceListener(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String topic = moduleContext.optString("topic");
        if (checkAndCallBack(true,topic)){
            micodev.removeDeviceListener(topic, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccess(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            });
        }
    }

    /**
     * Takes no arguments. It is the only method here that clears mqttCallBack, and it does so only
     * when the stop succeeds.
     */
    public void jsmethod_stopListenDevice(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        micodev.stopListenDevice(new ControlDeviceCallBack() {
            @Override
            public void onSuccess(String message) {
                execCallBack("success", errorCode.setSuccess(message), true);
                // The stop result goes to both the stop caller and the listener, if one was
                // started. Passing true releases the listener's JS function before the slot is
                // cleared. On failure the listener stays active.
                if (mqttCallBack != null) {
                    mqttCallBack.success(errorCode.setSuccess(message), true);
                }
                mqttCallBack = null;
            }

            @Override
            public void onFailure(int errorcode, String message) {
                execCallBack("error", errorCode.setFailureJsonCode(errorcode, message), true);
            }
        });

    }

    /**
     * Each missing time field falls back to "*" before the required check, so the check here
     * mainly guards deviceid, commands and token.
     */
    public void jsmethod_createScheduleTask(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String commands = moduleContext.optString("command");
        boolean enable = moduleContext.optBoolean("enable");
        String month = moduleContext.optString("month");
        String day_of_month = moduleContext.optString("dayofmonth");
        String day_of_week = moduleContext.optString("dayofweek");
        String hour = moduleContext.optString("hour");
        String minute = moduleContext.optString("minute");
        String token = moduleContext.optString("token");
        // Each of the five time fields goes through a silent check. A rejected field is replaced
        // with "*" rather than reported at this step. Example: only hour "8" given means month,
        // dayofmonth, dayofweek and minute all become "*".
        if (!checkAndCallBack(false,month)){
            month = "*";
        }
        if (!checkAndCallBack(false,day_of_month)){
            day_of_month = "*";
        }
        if (!checkAndCallBack(false,day_of_week)){
            day_of_week = "*";
        }
        if (!checkAndCallBack(false,hour)){
            hour = "*";
        }
        if (!checkAndCallBack(false,minute)){
            minute = "*";
        }
        // Every argument is checked again together, with the time fields now holding either caller
        // values or "*". A failure replies _PARA_EMPTY.
        if (checkAndCallBack(true,deviceid,commands,month,day_of_month,day_of_week,hour,minute,token)){
            ScheduleTaskParam stp = new ScheduleTaskParam();
            stp.device_id = deviceid;
            stp.commands = commands;
            stp.enable = enable;
            stp.month = month;
            stp.day_of_month = day_of_month;
            stp.day_of_week = day_of_week;
            stp.hour = hour;
            stp.minute = minute;

            micodev.createScheduleTask(stp, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }

    /**
     * The delay is read from the "minute" key into second and passed on as stp.second. No schedule
     * fields are set.
     */
    public void jsmethod_createDelayTask(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String commands = moduleContext.optString("command");
        boolean enable = moduleContext.optBoolean("enable");
        int second = moduleContext.optInt("minute");
        String token = moduleContext.optString("token");
        // Values at or below 60 become 60. Example: a missing value (0) or 45 becomes 60, while 90
        // stays 90.
        if (second <= 60){
            second = 60;
        }
        if (checkAndCallBack(true,deviceid, commands, token)){
            ScheduleTaskParam stp = new ScheduleTaskParam();
            stp.device_id = deviceid;
            stp.commands = commands;
            stp.enable = enable;
            stp.second = second;

            micodev.createDelayTask(stp, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }

    /**
     * Lists tasks of one type for deviceid. The reply is the SDK message wrapped by setSuccJson.
     */
    public void jsmethod_getTaskList(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        int taskType = moduleContext.optInt("tasktype");
        String token = moduleContext.optString("token");
        // Any value other than 0 or 1 falls back to 0. Example: 2 or -1 become 0.
        if (taskType != 0 && taskType != 1){//0为定时任务，1为延时任务
            taskType = 0;
        }
        if (checkAndCallBack(true,deviceid, token)){

            micodev.getTaskList(deviceid, taskType, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }

    /**
     * Requires deviceid, taskid and token. It replies once with success or error.
     */
    public void jsmethod_deleteTask(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String taskid = moduleContext.optString("taskid");
        String token = moduleContext.optString("token");
        if (checkAndCallBack(true,deviceid,taskid, token)){
            micodev.deleteTask(deviceid, taskid, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }

    /**
     * Follows the same steps as createScheduleTask, and also requires taskid, which is copied into
     * stp.task_id.
     */
    public void jsmethod_updateScheduleTask(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String taskid = moduleContext.optString("taskid");
        String commands = moduleContext.optString("command");
        boolean enable = moduleContext.optBoolean("enable");
        String month = moduleContext.optString("month");
        String day_of_month = moduleContext.optString("dayofmonth");
        String day_of_week = moduleContext.optString("dayofweek");
        String hour = moduleContext.optString("hour");
        String minute = moduleContext.optString("minute");
        String token = moduleContext.optString("token");
        // The same "*" fallback as in createScheduleTask applies to each of the five time fields.
        if (!checkAndCallBack(false,month)){
            month = "*";
        }
        if (!checkAndCallBack(false,day_of_month)){
            day_of_month = "*";
        }
        if (!checkAndCallBack(false,day_of_week)){
            day_of_week = "*";
        }
        if (!checkAndCallBack(false,hour)){
            hour = "*";
        }
        if (!checkAndCallBack(false,minute)){
            minute = "*";
        }
        if (checkAndCallBack(true,deviceid,taskid,commands,month,day_of_month,day_of_week,hour,minute,token)){
            ScheduleTaskParam stp = new ScheduleTaskParam();
            stp.device_id = deviceid;
            stp.task_id = taskid;
            stp.commands = commands;
            stp.enable = enable;
            stp.month = month;
            stp.day_of_month = day_of_month;
            stp.day_of_week = day_of_week;
            stp.hour = hour;
            stp.minute = minute;

            micodev.updateScheduleTask(stp, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }

    /**
     * Follows the same steps as createDelayTask plus a required taskid. The "minute" value is
     * raised to at least 60 before it is sent.
     */
    public void jsmethod_updateDelayTask(final UZModuleContext moduleContext){
        mJsCallback = moduleContext;
        String deviceid = moduleContext.optString("deviceid");
        String taskid = moduleContext.optString("taskid");
        String commands = moduleContext.optString("command");
        boolean enable = moduleContext.optBoolean("enable");
        int second = moduleContext.optInt("minute");
        String token = moduleContext.optString("token");
        if (second <= 60){
            second = 60;
        }
        if (checkAndCallBack(true,deviceid,taskid,commands, token)){
            ScheduleTaskParam stp = new ScheduleTaskParam();
            stp.device_id = deviceid;
            stp.task_id = taskid;
            stp.commands = commands;
            stp.enable = enable;
            stp.second = second;

            micodev.updateDelayTask(stp, new ControlDeviceCallBack() {

                @Override
                public void onSuccess(String message) {
                    execCallBack("success", errorCode.setSuccJson(message), true);
                }

                @Override
                public void onFailure(int errorcode, String message) {
                    execCallBack("error",errorCode.setFailureJsonCode(errorcode,message),true);
                }
            }, token);
        }
    }


    /**
     * Returns false when FunctionHelper.checkPara rejects the values. With iscb true, it also
     * sends _PARA_EMPTY through execCallBack and releases mJsCallback. With iscb false, it only
     * tests, which is how the methods pick defaults for optional fields.
     */
    private boolean checkAndCallBack(boolean iscb,String... param){
        boolean is = true;
        if (!FunctionHelper.checkPara(param)) {
            if(iscb){
                execCallBack("error", FogErrCode._PARA_EMPTY, true);
            }
            is = false;
        }
        return is;
    }
    /**
     * Sends result to mJsCallback, or does nothing when the slot is empty. "success" and "keep"
     * are both delivered as success; any other type is delivered as error. When deleteJsFunction
     * is true, the slot is cleared afterwards, so later callbacks for that request find null.
     */
    private  void execCallBack(String type, JSONObject result,boolean deleteJsFunction){
        if (mJsCallback != null){
            if (type.equals("success")){
                mJsCallback.success(result,deleteJsFunction);
            }else if (type.equals("keep")){
                mJsCallback.success(result,deleteJsFunction);
            }else {
                mJsCallback.error(null,result,deleteJsFunction);
            }
            // Clearing only after a final reply keeps the slot filled for streams sent with false,
            // such as the "keep" messages from startEasyLink.
            if (deleteJsFunction){
                mJsCallback = null;
            }
        }
    }


}
