package com.mico.micosdk;

import java.util.Map;

import com.belderix.callbacks.MiCOCallBack;

/** Replacement for the device-cloud SDK's account calls: each one a call to the cloud (CloudCall). */
public class MiCOUser {
    public void getVerifyCode(String loginname, String appid, MiCOCallBack callback) {
        CloudCall.post("/users/vercode", Map.of("loginname", loginname, "appid", appid), null, callback);
    }

    public void checkVerifyCode(String loginname, String vercode, String appid, MiCOCallBack callback) {
        CloudCall.post("/users/vercode/check", Map.of("loginname", loginname, "vercode", vercode, "appid", appid), null, callback);
    }

    public void setPassword(String password, MiCOCallBack callback, String token) {
        CloudCall.post("/users/password", Map.of("password", password), token, callback);
    }

    public void login(String loginname, String password, String appid, MiCOCallBack callback) {
        CloudCall.post("/users/login", Map.of("loginname", loginname, "password", password, "appid", appid), null, callback);
    }

    /** Gives a new token; the old one then ends. */
    public void refreshToken(String token, MiCOCallBack callback) {
        CloudCall.post("/users/token/refresh", Map.of(), token, callback);
    }
}
