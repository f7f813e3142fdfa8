package com.uzmap.pkg.uzcore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import com.belderix.sdk.Fog2sdk;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * Stand-in for the host program's start: loads one Fog2sdk, reads lines "method {json}" from
 * standard input, calls jsmethod_method with the json, and prints each reply as it comes.
 */
public class ModuleHost {
    public static void main(String[] args) throws Exception {
        Fog2sdk module = new Fog2sdk(new UZWebView());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            try {
                JSONObject arguments = new JSONObject(call.length > 1 ? call[1] : "{}");
                UZModuleContext context = new UZModuleContext(arguments, (kind, ret) -> System.out.println(call[0] + " " + kind + " " + ret));
                Fog2sdk.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, context);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println(call[0] + " error " + new JSONObject().put("message", String.valueOf(cause)));
            }
        }
        System.exit(0);
    }
}
