/*
 * Calls the server's native API under "/api/native/", using the server address from preferences
 * and the stored auth as a bearer token. get reads one call and post sends an action with a
 * one-field JSON body; both go through request. request turns a network error, a status outside
 * 2xx or a body that is not a JSON object into null, so callers only test for null.
 */
package tech.tormevex.nexus;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/** The Nexus server's native API, signed with the stored auth. Every failure answers null. */
final class NativeApi {
    /** The one server setting; the app's page is loaded from it too. */
    static String server(Context context) { return context.getSharedPreferences("native-call", Context.MODE_PRIVATE).getString("server", "https://nexus.example"); }

    static JSONObject get(Context context, String callId) { return request(context, "GET", "calls/" + callId, null); }

    /** decline, end and ringing name a call id; refresh-token sends a push token. */
    static JSONObject post(Context context, String action, String value) {
        // "refresh-token" puts the value under "token" and every other action puts it under
        // "callId"; e.g. post(context, "decline", "c1") sends {"callId":"c1"} to
        // "/api/native/decline".
        try { return request(context, "POST", action, new JSONObject().put(action.equals("refresh-token") ? "token" : "callId", value).toString()); } catch (Exception error) { return null; }
    }

    static JSONObject request(Context context, String method, String path, String body) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(server(context) + "/api/native/" + path).openConnection();
            http.setConnectTimeout(10000); http.setReadTimeout(10000); http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Bearer " + NativeStore.get(context));
            if (body != null) {
                http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            if (http.getResponseCode() / 100 != 2) return null;
            // The "\A" delimiter makes Scanner return the whole body as one token; an empty body
            // gives new JSONObject(""), which throws and so yields null.
            try (InputStream in = http.getInputStream(); Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) { return new JSONObject(text.hasNext() ? text.next() : ""); }
        } catch (Exception error) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }
}
