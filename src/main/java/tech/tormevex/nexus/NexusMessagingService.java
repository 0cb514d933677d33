/*
 * Handles Firebase push token changes and incoming data messages. A fresh token is posted to the
 * server when NativeStore holds a value, and it is also handed to any live MainActivity. Valid,
 * unexpired call messages start NexusCallService in the foreground, with a notification fallback.
 * Other messages become a tap-to-open notification.
 */
package tech.tormevex.nexus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class NexusMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is posted only when NativeStore.get returns a non-empty value. A null result
        // or a result without ok true records that a retry is pending.
        if (!NativeStore.get(this).isEmpty()) {
            JSONObject result = NativeApi.post(this, "refresh-token", token);
            NativeDiagnostics.record(this, result != null && result.optBoolean("ok") ? "Background push token refreshed." : "Push token refresh pending; open Nexus to retry.");
        }
        MainActivity activity = MainActivity.current.get();
        // The activity is reached on its UI thread, and only if one is currently held.
        if (activity != null) activity.runOnUiThread(() -> activity.emitToken(token));
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String id = d.getOrDefault("callId", "");
        // The id must be exactly 36 characters of lowercase hex digits and hyphens.
        if (d.getOrDefault("kind", "").equals("call") && id.matches("[a-f0-9-]{36}")) {
            long expires;
            // An unparseable expiresAt drops the message. A missing one defaults to 0, which the
            // next check rejects as expired.
            try { expires = Long.parseLong(d.getOrDefault("expiresAt", "0")); } catch (Exception ignored) { return; }
            if (expires <= System.currentTimeMillis() || NativeStore.get(this).isEmpty()) return;
            NativeDiagnostics.record(this, "Firebase incoming call received.");
            Intent i = new Intent(this, NexusCallService.class).setAction("incoming").putExtra("id", id).putExtra("expiresAt", expires);
            // If the foreground service start throws, NexusCallService.fallback is used instead,
            // so the call is still surfaced.
            try { startForegroundService(i); } catch (Exception ignored) { NativeDiagnostics.record(this, "Android blocked call service start; notification fallback used."); NexusCallService.fallback(this, id); }
        } else if (!NativeStore.get(this).isEmpty()) {
            NotificationManager n = getSystemService(NotificationManager.class);
            n.createNotificationChannel(new NotificationChannel("nexus_messages", "Nexus messages & activity", NotificationManager.IMPORTANCE_HIGH));
            String url = d.getOrDefault("url", "/app/inbox");
            // Only a single-slash in-app path is kept. An empty or absolute URL, or one starting
            // with "//", falls back to the inbox.
            if (!url.startsWith("/") || url.startsWith("//")) url = "/app/inbox";
            // The path's hash is the request code, so different paths get separate PendingIntents.
            // FLAG_UPDATE_CURRENT refreshes the extras for a repeated path.
            PendingIntent open = PendingIntent.getActivity(this, url.hashCode(), MainActivity.intent(this).putExtra("path", url), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A repeated data id reuses the same notification id and replaces the earlier
            // notification. Without an id, the current time is used. A SecurityException from
            // notify drops the notification silently.
            try { n.notify(d.getOrDefault("id", String.valueOf(System.currentTimeMillis())).hashCode(), new Notification.Builder(this, "nexus_messages").setSmallIcon(R.drawable.ic_call).setContentTitle("Hollow Nexus").setContentText(d.getOrDefault("body", "New Nexus activity")).setContentIntent(open).setAutoCancel(true).build()); } catch (SecurityException ignored) {}
        }
    }
}
