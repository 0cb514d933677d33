/*
 * Shared set-up for the Robolectric tests. Before each test it starts the stub server, registers
 * the AndroidKeyStoreProvider from the stubs package, points the server setting at the stub and
 * stores a device auth the stub issued. It also makes the ring audible and playable and lets
 * Telecom accept calls; after each test it undoes this. The helpers do in the test what Android
 * and the messaging library do at run time: deliver runs queued service starts, await waits on
 * asynchronous results, push delivers a data message and record captures scripts meant for the
 * page.
 */
package tech.tormevex.nexus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import stubs.AndroidKeyStoreProvider;
import stubs.NexusServer;

/** Signed in against the stub server, with an audible ringer; hands started services on as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    Application app;
    NexusServer server;
    /**
     * The one service controller: created by the first deliver and destroyed in signOut.
     */
    ServiceController<NexusCallService> calls;

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub take any free port; server.url() is then stored as the server
        // setting.
        server = NexusServer.start(0);
        // Registered before NativeStore.put runs; signOut removes it by the name "AndroidKeyStore"
        // so the next test adds it afresh.
        Security.addProvider(new AndroidKeyStoreProvider());
        app.getSharedPreferences("native-call", 0).edit().putString("server", server.url()).commit();
        assertTrue(NativeStore.put(app, server.device("alice")));
        // A nonzero ring volume makes the ring audible, which the ringtone checks rely on.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Robolectric's media player only plays registered sources; this one lasts 1000 ms with no
        // preparation delay.
        playable(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.nexus_ring));
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
    }

    @After public void signOut() {
        if (calls != null) calls.destroy();
        // Clears the page reference so a later test's events never reach this test's activity.
        MainActivity.current = new WeakReference<>(null);
        server.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    void playable(Uri sound) { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0)); }

    NexusCallService service() { return calls == null ? null : calls.get(); }

    /** Delivers each service start that the app asked for to the one NexusCallService. */
    void deliver() {
        // Robolectric only queues startService calls; this drains the queue in order, creating the
        // service for the first intent and sending every intent, the first too, to onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (calls == null) calls = Robolectric.buildService(NexusCallService.class, intent).create();
            calls.withIntent(intent).startCommand(0, 1);
        }
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s; each round idles the main looper and delivers
        // queued starts so posted work can go on, and the final assert fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); deliver(); }
        assertTrue(done.getAsBoolean());
    }

    /** A call to alice from Bob, pushed as Firebase hands it on and verified on the server. */
    NexusServer.Call incoming() throws Exception {
        NexusServer.Call call = server.call("alice", "Bob", true, true, 45000);
        // The push carries the stub call's own expiry so that it passes the service's checks.
        push("kind", "call", "callId", call.id, "expiresAt", String.valueOf(call.expiresAt));
        deliver();
        await(() -> NexusCallService.connection != null);
        return call;
    }

    MainActivity launch(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    /**
     * Takes the object the WebView holds under the name the page uses.
     */
    MainActivity.Bridge bridge(MainActivity page) { return (MainActivity.Bridge) shadowOf(page.web).getJavascriptInterface("NexusNative"); }

    /** What native last handed to the page. */
    String js(MainActivity page) { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(page.web).getLastEvaluatedJavascript(); }

    /** Keeps every script that native hands to the page from now on. */
    List<String> record(MainActivity page) {
        List<String> seen = new ArrayList<>();
        // emit reads activity.web when it runs, so after this swap every script lands in the list
        // instead of a real WebView.
        page.web = new WebView(page) { @Override public void evaluateJavascript(String script, ValueCallback<String> done) { seen.add(script); } };
        return seen;
    }

    Notification notification(int id) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id); }

    void push(String... data) {
        android.os.Bundle bundle = new android.os.Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // Each push uses a fresh NexusMessagingService and a RemoteMessage built from the key,
        // value pairs in the Bundle.
        Robolectric.buildService(NexusMessagingService.class).get().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(bundle));
    }
}
