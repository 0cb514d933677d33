/*
 * Writes each message to Logcat and to a newline-joined preferences log capped at 40 lines; read
 * returns that text unchanged.
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

/** Keeps the newest 40 steps of the native part, each with its time, for the page to show. */
final class NativeDiagnostics {
    static synchronized void record(Context context, String message) {
        Log.i("NexusNative", message);
        SharedPreferences prefs = context.getSharedPreferences("native-diagnostics", Context.MODE_PRIVATE);
        String[] old = prefs.getString("log", "").split("\n");
        StringBuilder kept = new StringBuilder();
        // Copies at most the last 39 old lines, skipping empty ones such as the single "" that an
        // empty log splits into, so the new line makes 40; 45 records leave steps 5 to 44.
        for (int i = Math.max(0, old.length - 39); i < old.length; i++) if (!old[i].isEmpty()) kept.append(old[i]).append('\n');
        kept.append(String.format(Locale.US, "%tF %<tT %s", System.currentTimeMillis(), message));
        prefs.edit().putString("log", kept.toString()).apply();
    }

    static String read(Context context) { return context.getSharedPreferences("native-diagnostics", Context.MODE_PRIVATE).getString("log", ""); }
}
