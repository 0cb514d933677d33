/*
 * Robolectric tests of the call path against the stub server, from a call push through
 * NexusCallService, Telecom, the notification and the incoming screen. They then answer, decline,
 * silence or end the call, whether from the server or by its deadline. The stub call's status and
 * expiry are changed directly to act as the server side. Commands reach the service as queued
 * starts that Harness.deliver runs. Results are waited for with await, which sleeps, idles the
 * main looper and delivers again until a condition holds.
 */
package tech.tormevex.nexus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.RouteListener;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.NexusServer;

public class CallTest extends Harness {
    @Test public void callPushStartsTheServiceOnlyWhenValidAndSignedIn() {
        String id = server.call("alice", "Bob", true, true, 45000).id, later = String.valueOf(System.currentTimeMillis() + 30000);
        // later lies 30 s ahead; the next three pushes each break one check: an id the server does
        // not know, an expiry already past, and an expiry that is not a number.
        push("kind", "call", "callId", "not-a-call", "expiresAt", later);
        push("kind", "call", "callId", id, "expiresAt", String.valueOf(System.currentTimeMillis() - 1));
        push("kind", "call", "callId", id, "expiresAt", "soon");
        assertNull(shadowOf(app).getNextStartedService());
        push("kind", "call", "callId", id, "expiresAt", later);
        Intent started = shadowOf(app).getNextStartedService();
        // A valid push starts NexusCallService with action "incoming" and the call id under "id".
        assertEquals("incoming", started.getAction());
        assertEquals(id, started.getStringExtra("id"));
        NativeStore.clear(app);
        // Once signed out, the same valid push starts nothing.
        push("kind", "call", "callId", id, "expiresAt", later);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void verifiedCallRingsThroughTelecomAndConfirmsRinging() throws Exception {
        NexusServer.Call call = incoming();
        assertEquals(Connection.STATE_RINGING, NexusCallService.connection.getState());
        // After onShowIncomingCallUi the test waits for the stub to record the ringing
        // confirmation, then expects the ringtone playing and the caller name as the notification
        // title.
        NexusCallService.connection.onShowIncomingCallUi();
        await(() -> call.ringingConfirmed);
        assertTrue(service().ringtone.isPlaying());
        assertEquals("Bob", notification(NexusCallService.NOTIFICATION).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void telecomRefusingTheCallDeclinesIt() throws Exception {
        // DENY_ALL makes the shadow Telecom refuse the new call, and the call must then read as
        // declined on the stub.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
        NexusServer.Call call = server.call("alice", "Bob", true, true, 45000);
        push("kind", "call", "callId", call.id, "expiresAt", String.valueOf(call.expiresAt));
        await(() -> call.status.equals("declined"));
    }

    @Test public void vibrateModeVibratesAndSilentModeStaysQuiet() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        NexusServer.Call call = incoming();
        NexusCallService.connection.onShowIncomingCallUi();
        await(() -> call.ringingConfirmed);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Under silent mode, "silence" then "unmute" must leave neither vibration nor a ringtone;
        // both commands are queued service starts that deliver runs.
        NexusCallService.command(app, "silence");
        NexusCallService.command(app, "unmute");
        deliver();
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(service().ringtone);
    }

    @Test public void answerFromTheNotificationOpensTheCallAndActiveConnectsIt() throws Exception {
        NexusServer.Call call = incoming();
        NexusCallService.connection.onShowIncomingCallUi();
        await(() -> call.ringingConfirmed);
        // The notification's answer action opens MainActivity with the call path plus "?answer=1",
        // and opening it sends the service "answering", which stops the ring.
        PendingIntent answer = notification(NexusCallService.NOTIFICATION).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        MainActivity page = launch(shadowOf(answer).getSavedIntent());
        assertEquals(server.url() + "/app/calls/" + call.id + "?answer=1", shadowOf(page.web).getLastLoadedUrl());
        deliver();
        assertTrue(service().answering);
        assertNull(service().ringtone);
        // Setting the stub status acts as the server accepting; "active" from the page then makes
        // the connection active and changes the notification text.
        call.status = "accepted";
        bridge(page).command("active");
        deliver();
        assertEquals(Connection.STATE_ACTIVE, NexusCallService.connection.getState());
        assertEquals("Nexus call in progress", notification(NexusCallService.NOTIFICATION).extras.getString(Notification.EXTRA_TEXT));
        // After 2.5 s of real time and an idle main looper the service still runs, so an accepted
        // call answered here is not ended as unanswered, unlike in
        // anAcceptedCallNobodyAnsweredEnds.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service().stopped);
    }

    @Test public void declineFromTheNotificationEndsTheCallEverywhere() throws Exception {
        NexusServer.Call call = incoming();
        Connection connection = NexusCallService.connection;
        connection.onShowIncomingCallUi();
        deliver();
        // Sending the decline action queues a service start that deliver runs; the call must then
        // be declined on the server and disconnected as LOCAL, with its notifications gone and the
        // service stopped by itself.
        notification(NexusCallService.NOTIFICATION).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        deliver();
        await(() -> call.status.equals("declined"));
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test public void thePageOutgoingCallIsPlacedKeptWhenAcceptedAndMadeActive() throws Exception {
        NexusServer.Call call = server.call("alice", "Carol", false, false, 45000);
        MainActivity page = launch(MainActivity.intent(app));
        // The page's call reaches the service as an "outgoing" start; the connection stays dialing
        // until the stub reports accepted.
        bridge(page).call(call.id);
        deliver();
        await(() -> NexusCallService.connection != null);
        assertEquals(Connection.STATE_DIALING, NexusCallService.connection.getState());
        call.status = "accepted";
        // Waits until the service has read the accepted status into NexusCallService.info before
        // the page marks the call active.
        await(() -> NexusCallService.info != null && NexusCallService.info.optString("status").equals("accepted"));
        bridge(page).command("active");
        deliver();
        assertEquals(Connection.STATE_ACTIVE, NexusCallService.connection.getState());
    }

    @Test public void silenceStopsTheRingAndUnmuteRingsAgain() throws Exception {
        NexusServer.Call call = incoming();
        MainActivity page = launch(MainActivity.intent(app));
        NexusCallService.connection.onShowIncomingCallUi();
        await(() -> call.ringingConfirmed);
        bridge(page).command("silence");
        deliver();
        assertNull(service().ringtone);
        // Silence sends the page a state with "owned" false; the quotes are escaped twice because
        // that state is itself a quoted string inside the event script.
        assertTrue(js(page).contains("\\\"owned\\\":false"));
        bridge(page).command("unmute");
        deliver();
        assertTrue(service().ringtone.isPlaying());
    }

    @Test public void aCallTheServerEndedEndsHereAsRemote() throws Exception {
        NexusServer.Call call = incoming();
        List<String> page = record(launch(MainActivity.intent(app)));
        Connection connection = NexusCallService.connection;
        // Only the stub status changes; the service must notice it, disconnect with REMOTE, stop,
        // and send the page an "ended" event carrying the call id.
        call.status = "ended";
        await(() -> service().stopped);
        assertEquals(DisconnectCause.REMOTE, connection.getDisconnectCause().getCode());
        assertTrue(page.toString().contains("event:\"ended\",data:\"" + call.id + "\""));
    }

    @Test public void anAcceptedCallNobodyAnsweredEnds() throws Exception {
        NexusServer.Call call = incoming();
        // An accepted status with no answer on this device stops the service.
        call.status = "accepted";
        await(() -> service().stopped);
    }

    @Test public void aSecondCallWhileBusyIsDeclinedAndTheDeadlineEndsTheFirst() throws Exception {
        NexusServer.Call first = incoming();
        NexusServer.Call second = server.call("alice", "Dan", true, true, 45000);
        // A second call arriving while the first is ringing is declined on the server.
        push("kind", "call", "callId", second.id, "expiresAt", String.valueOf(second.expiresAt));
        await(() -> second.status.equals("declined"));
        // Moving the first call's expiry 30 s later must reach the service's deadline, so 46 s of
        // looper time, past the original 45 s, does not stop it.
        first.expiresAt += 30000;
        await(() -> service().deadline == first.expiresAt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertFalse(service().stopped);
        // An expiry of now, once the service picks it up, stops the service within 75 s of looper
        // time.
        first.expiresAt = System.currentTimeMillis();
        await(() -> service().deadline == first.expiresAt);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        assertTrue(service().stopped);
    }

    @Test public void audioChangesReachThePageAndTheChosenRouteIsSupported() throws Exception {
        incoming();
        MainActivity page = launch(MainActivity.intent(app));
        MainActivity.Bridge bridge = bridge(page);
        List<String> seen = record(page);
        Connection connection = NexusCallService.connection;
        RouteListener telecom = RouteListener.on(connection);
        // Muted on the earpiece with earpiece, speaker and Bluetooth supported: the page first
        // gets an "audio" event "muted", then an "audio-route-state" event whose route reads
        // "phone" for the earpiece.
        audio(connection, new CallAudioState(true, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH));
        assertTrue(seen.get(0).contains("event:\"audio\",data:\"muted\""));
        assertTrue(seen.get(1).contains("event:\"audio-route-state\"") && seen.get(1).contains("\\\"route\\\":\\\"phone\\\""));
        bridge.route("auto");
        // "auto" asks Telecom for Bluetooth when it is among the supported routes.
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, telecom.route);
        // Now only the earpiece is supported; "speaker" makes no new request, so the last route
        // Telecom was asked for stays Bluetooth.
        audio(connection, new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE));
        bridge.route("speaker");
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, telecom.route);
    }

    /**
     * Calls Connection's setCallAudioState by reflection, as Telecom would, so the connection's
     * audio callbacks run.
     */
    static void audio(Connection connection, CallAudioState state) { ReflectionHelpers.callInstanceMethod(connection, "setCallAudioState", ClassParameter.from(CallAudioState.class, state)); }

    @Test public void theIncomingScreenAnswersAndDeclines() throws Exception {
        NexusServer.Call call = incoming();
        Intent screenIntent = shadowOf(service().incomingScreenIntent()).getSavedIntent();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        // The root's children, in order, are the brand image, title, caller name, Answer and
        // Decline.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.ic_brand, shadowOf(((ImageView) root.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Incoming Nexus call", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("Bob", ((TextView) root.getChildAt(2)).getText().toString());
        // Answer opens MainActivity with the call id and answer set, tells the service it is
        // answering and finishes the screen.
        root.getChildAt(3).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(call.id, opened.getStringExtra("callId"));
        assertTrue(opened.getBooleanExtra("answer", false));
        deliver();
        assertTrue(service().answering && screen.isFinishing());
        // A second screen from the same intent is used for Decline, the fifth child, after which
        // the stub must show the call declined.
        screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(4).performClick();
        await(() -> call.status.equals("declined"));
    }

    @Test public void theServerAnswersNullToAStrangerAndForAnUnknownCall() throws Exception {
        String id = server.call("alice", "Bob", true, true, 45000).id;
        // A new call reads as "ringing"; an id no call was made with, and a known call read after
        // the stored auth becomes "stranger", both give null.
        assertEquals("ringing", NativeApi.get(app, id).getString("status"));
        assertNull(NativeApi.get(app, "00000000-0000-0000-0000-000000000000"));
        NativeStore.put(app, "stranger");
        assertNull(NativeApi.get(app, id));
    }
}
