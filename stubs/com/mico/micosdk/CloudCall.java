package com.mico.micosdk;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.belderix.callbacks.MiCOCallBack;
import com.belderix.helper.MiCO;

import org.json.JSONObject;

/**
 * Part of the SDK replacement: one cloud call is a JSON POST to http:// + the host that MiCO.init
 * keeps, with the token in a header. The answer's body goes to onSuccess; an HTTP error to
 * onFailure(status, message), and a call that reaches no cloud to onFailure(-1, why).
 */
final class CloudCall {
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void post(String path, Map<String, ?> body, String token, MiCOCallBack callback) {
        post(path, new JSONObject(body), token, callback);
    }

    static void post(String path, JSONObject body, String token, MiCOCallBack callback) {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + MiCO.getHost() + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            if (token != null) {
                request.header("Authorization", "token " + token);
            }
            response = send(request.build());
        } catch (Exception e) {
            callback.onFailure(-1, "cloud not reached: " + e.getMessage());
            return;
        }
        if (response.statusCode() == 200) {
            callback.onSuccess(response.body());
        } else {
            callback.onFailure(response.statusCode(), new JSONObject(response.body()).optString("message"));
        }
    }

    static HttpResponse<String> send(HttpRequest request) throws Exception {
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
