package com.belderix.helper;

import org.json.JSONObject;

/** Builds the JSON replies that Fog2sdk hands to JS. */
public class FogErrCode {
    /** The reply for a missing required argument. */
    public static final JSONObject _PARA_EMPTY = new FogErrCode().setFailureJsonCode(-1, "required parameter is empty");

    /** The JSON object that the text holds. */
    public JSONObject setSuccJson(String text) {
        return new JSONObject(text);
    }

    public JSONObject setSuccess(String text) {
        return new JSONObject().put("message", text);
    }

    public JSONObject setFailureJsonCode(int code, String text) {
        return new JSONObject().put("code", code).put("message", text);
    }

    public JSONObject setMqttJson(int code, JSONObject data) {
        return new JSONObject().put("code", code).put("data", data);
    }
}
