package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Stand-in for the host's call context: the JS call's JSON arguments and its reply function. A reply
 * goes to the caller as ("success" or "error", JSON); after a reply with del true the function is
 * released and later replies are dropped.
 */
public class UZModuleContext {
    private final JSONObject arguments;
    private final BiConsumer<String, JSONObject> caller;
    private boolean released;

    public UZModuleContext(JSONObject arguments, BiConsumer<String, JSONObject> caller) {
        this.arguments = arguments;
        this.caller = caller;
    }

    public String optString(String key) {
        return arguments.optString(key);
    }

    public int optInt(String key) {
        return arguments.optInt(key);
    }

    public boolean optBoolean(String key) {
        return arguments.optBoolean(key);
    }

    public void success(JSONObject ret, boolean del) {
        reply("success", ret, del);
    }

    public void error(JSONObject ret, JSONObject err, boolean del) {
        reply("error", err, del);
    }

    private synchronized void reply(String kind, JSONObject ret, boolean del) {
        if (!released) {
            released = del;
            caller.accept(kind, ret);
        }
    }
}
