/*
 * Keeps the page's chosen ringtone as a URI string under "ringtone" in the "native-call"
 * preferences and builds a Ringtone from it; with no choice stored, the bundled nexus_ring
 * resource is used.
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/** The incoming call sound: the one the user chose, else the bundled nexus_ring. */
final class NativeSounds {
    static Ringtone ringtone(Context context) {
        String chosen = context.getSharedPreferences("native-call", Context.MODE_PRIVATE).getString("ringtone", "");
        // A stored empty string counts as no choice, the same as a missing key.
        return RingtoneManager.getRingtone(context, Uri.parse(chosen.isEmpty() ? "android.resource://" + context.getPackageName() + "/" + R.raw.nexus_ring : chosen));
    }

    static void choose(Context context, String uri) { context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().putString("ringtone", uri).apply(); }

    static void clear(Context context) { context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().remove("ringtone").apply(); }
}
