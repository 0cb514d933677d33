/*
 * Robolectric tests, on the signed-in Harness, for the app outside a live call: what MainActivity
 * loads and sends to the page, what sign-in and sign-out keep, how message pushes and push tokens
 * are handled, and the small helpers for sounds, diagnostics and ringing acknowledgement. Results
 * are read from Robolectric's shadows, such as the last loaded URL or a posted notification.
 */
package tech.tormevex.nexus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.util.Base64;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppTest extends Harness {
    @Test public void everyIdOfRResolvesToItsNamedResource() throws Exception {
        // For each field of each nested R class, the resource type and entry name read back for
        // its id must equal the class and field name, e.g. R.raw.nexus_ring must read back as
        // "raw/nexus_ring".
        for (Class<?> type : R.class.getDeclaredClasses()) for (Field field : type.getDeclaredFields()) {
            int id = field.getInt(null);
            assertEquals(type.getSimpleName() + "/" + field.getName(), app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id));
        }
        assertEquals("Hollow Nexus", app.getString(R.string.app_name));
    }

    @Test public void theAppOpensInAppPathsCallsAndNothingElse() {
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class, MainActivity.intent(app).putExtra("path", "/app/inbox/7")).setup();
        MainActivity page = open.get();
        assertEquals(server.url() + "/app/inbox/7", shadowOf(page.web).getLastLoadedUrl());
        // A path starting with "//" gives way to "/app", so the load stays on the stub server.
        open.newIntent(MainActivity.intent(app).putExtra("path", "//elsewhere.example/app"));
        assertEquals(server.url() + "/app", shadowOf(page.web).getLastLoadedUrl());
        // A callId replaces any path with "/app/calls/<id>"; no "?answer=1" follows because the
        // answer extra is absent.
        open.newIntent(MainActivity.intent(app).putExtra("callId", "c1"));
        assertEquals(server.url() + "/app/calls/c1", shadowOf(page.web).getLastLoadedUrl());
        MainActivity.emit("ended", "say \"hi\"");
        // JSONObject.quote escapes the inner quotes, so the data arrives as one JavaScript string:
        // say "hi" becomes "say \"hi\"".
        assertEquals("window.dispatchEvent(new CustomEvent('nexus-native',{detail:{event:\"ended\",data:\"say \\\"hi\\\"\"}}))", js(page));
    }

    @Test public void signingOutThroughThePageForgetsTheAuthAndTheRingtone() {
        MainActivity.Bridge page = bridge(launch(MainActivity.intent(app)));
        assertTrue(page.signIn("device-auth"));
        assertEquals("device-auth", NativeStore.get(app));
        page.ringtone("content://media/ring/1");
        page.signOut();
        assertEquals("", NativeStore.get(app));
        assertEquals("", app.getSharedPreferences("native-call", 0).getString("ringtone", ""));
    }

    @Test public void aStoredAuthThatFailsItsCheckReadsAsEmpty() {
        String sealed = app.getSharedPreferences("native-call", 0).getString("auth", "");
        // The stored auth is two parts joined by ":", the second in Base64; flipping one bit of
        // that part's first byte must make get return "".
        byte[] tampered = Base64.decode(sealed.split(":")[1], Base64.NO_WRAP);
        tampered[0] ^= 1;
        app.getSharedPreferences("native-call", 0).edit().putString("auth", sealed.split(":")[0] + ":" + Base64.encodeToString(tampered, Base64.NO_WRAP)).commit();
        assertEquals("", NativeStore.get(app));
        // With the colon removed the value no longer has two parts, and it must also read as "".
        app.getSharedPreferences("native-call", 0).edit().putString("auth", sealed.replace(":", "")).commit();
        assertEquals("", NativeStore.get(app));
    }

    @Test public void aMessagePushOpensItsPathInsideTheApp() {
        push("id", "m1", "body", "Bob wrote", "url", "/app/inbox/bob");
        push("id", "m2", "url", "//elsewhere.example");
        // Message notifications are posted under the hash code of the push's "id" value.
        Notification first = notification("m1".hashCode()), second = notification("m2".hashCode());
        assertEquals("Hollow Nexus", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob wrote", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/app/inbox/bob", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("path"));
        // Here the "//" url falls back to "/app/inbox", not to MainActivity's "/app".
        assertEquals("/app/inbox", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("path"));
        NativeStore.clear(app);
        push("id", "m3", "body", "unseen");
        assertNull(notification("m3".hashCode()));
    }

    @Test public void aNewPushTokenReachesTheServerAndThePage() {
        MainActivity page = launch(MainActivity.intent(app));
        Robolectric.buildService(NexusMessagingService.class).get().onNewToken("token-2");
        assertEquals("[token-2]", server.tokens.toString());
        assertTrue(js(page).contains("event:\"push-token\",data:\"token-2\""));
    }

    @Test public void diagnosticsKeepTheNewestStepsWithTheirTime() {
        for (int i = 0; i < 45; i++) NativeDiagnostics.record(app, "step " + i);
        String[] lines = bridge(launch(MainActivity.intent(app))).diagnostics().split("\n");
        assertEquals(40, lines.length);
        // 45 records leave 40 lines, holding steps 5 to 44, each prefixed with a date and time.
        assertTrue(lines[0].endsWith(" step 5") && lines[39].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d step 44"));
    }

    @Test public void theChosenRingtoneIsTheOneThatPlaysUntilCleared() {
        Uri chosen = Uri.parse("content://media/ring/1");
        playable(chosen);
        NativeSounds.choose(app, chosen.toString());
        assertEquals(chosen, NativeSounds.ringtone(app).getUri());
        NativeSounds.clear(app);
        assertEquals("android.resource://tech.tormevex.nexus/" + R.raw.nexus_ring, NativeSounds.ringtone(app).getUri().toString());
    }

    /**
     * begin("a") claims "a" and is refused while it is pending; completing "b" leaves "a" pending;
     * a failed complete frees "a" to begin again; after a successful complete, begin("a") and
     * begin("") are refused while a new id "b" still begins.
     */
    @Test public void ringingIsConfirmedOnceAtATimeAndNotAfterSuccess() {
        RingingAcknowledgement ack = new RingingAcknowledgement();
        assertTrue(ack.begin("a"));
        assertFalse(ack.begin("a"));
        ack.complete("b", false);
        assertFalse(ack.begin("a"));
        ack.complete("a", false);
        assertTrue(ack.begin("a"));
        ack.complete("a", true);
        assertFalse(ack.begin("a") || ack.begin(""));
        assertTrue(ack.begin("b"));
    }
}
