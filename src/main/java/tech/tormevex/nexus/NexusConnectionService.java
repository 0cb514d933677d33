/*
 * Bridges the app's calls to Android Telecom as a self-managed phone account. register must run
 * before Telecom can call the create methods. Each created NexusConnection is stored in
 * NexusCallService.connection, and the incoming path reads NexusCallService.callId and callerName,
 * so those must be set first. User actions from Telecom become string commands to
 * NexusCallService. Audio mute and route changes are reported as JSON through MainActivity.emit.
 */
package tech.tormevex.nexus;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class NexusConnectionService extends ConnectionService {
    static PhoneAccountHandle handle(Context c) {
        // The account id is a fixed string, so every call builds an equal handle and later lookups
        // match the registered account.
        return new PhoneAccountHandle(new ComponentName(c, NexusConnectionService.class), "hollow-nexus");
    }

    static void register(Context c) {
        TelecomManager t = c.getSystemService(TelecomManager.class);
        // If there is no TelecomManager, registration is skipped without any report.
        if (t != null) t.registerPhoneAccount(PhoneAccount.builder(handle(c), "Hollow Nexus").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).addSupportedUriScheme("nexus").build());
    }

    /**
     * The address and display name come from NexusCallService static fields, not from the request,
     * so they must hold the current call before Telecom invokes this.
     */
    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        NexusConnection c = new NexusConnection(this);
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setAddress(Uri.parse("nexus:" + NexusCallService.callId), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(NexusCallService.callerName, TelecomManager.PRESENTATION_ALLOWED);
        c.setRinging(); NexusCallService.connection = c; return c;
    }
    /**
     * Unlike the incoming path, the address here is taken from the request.
     */
    @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle a, ConnectionRequest r) {
        NexusConnection c = new NexusConnection(this); c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED); c.setAudioModeIsVoip(true);
        c.setAddress(r.getAddress(), TelecomManager.PRESENTATION_ALLOWED); c.setCallerDisplayName(NexusCallService.callerName, TelecomManager.PRESENTATION_ALLOWED);
        c.setDialing(); NexusCallService.connection = c; return c;
    }
    /**
     * When Telecom refuses the call, the app declines it so the caller is not left waiting.
     */
    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle a, ConnectionRequest r) { NativeDiagnostics.record(this, "Telecom rejected incoming connection (busy or unavailable)."); NexusCallService.command(this, "decline"); }
    static class NexusConnection extends Connection {
        final Context ctx; NexusConnection(Context c) { ctx = c.getApplicationContext(); }
        /**
         * The no-argument answer is treated as an audio-only answer.
         */
        @Override public void onAnswer() { onAnswer(VideoProfile.STATE_AUDIO_ONLY); }
        @Override public void onAnswer(int type) { NexusCallService.answer(ctx); }
        /**
         * Each change emits two events: the mute state first, then the full route state.
         */
        @Override public void onCallAudioStateChanged(CallAudioState s) { MainActivity.emit("audio", s.isMuted() ? "muted" : "unmuted"); emitRoute(); }
        @Override public void onDisconnect() { NexusCallService.command(ctx, "end"); }
        @Override public void onReject() { NexusCallService.command(ctx, "decline"); }
        @Override public void onShowIncomingCallUi() { NexusCallService.command(ctx, "show"); }

        /**
         * Earpiece and any unlisted route both map to "phone".
         */
        static String routeName(int route) {
            if (route == CallAudioState.ROUTE_BLUETOOTH) return "bluetooth";
            if (route == CallAudioState.ROUTE_SPEAKER) return "speaker";
            if (route == CallAudioState.ROUTE_WIRED_HEADSET) return "wired";
            return "phone";
        }
        /**
         * Always emits an event. If audio state is not ready, it sends an error instead of routes,
         * and a JSON failure sends whatever was already put. The choices always start with "auto"
         * and list only speaker, phone and bluetooth. Wired is left out even though routeName can
         * report it.
         */
        void emitRoute() {
            JSONObject result = new JSONObject();
            try {
                result.put("id", NexusCallService.callId);
                CallAudioState state = getCallAudioState();
                if (state == null) {
                    result.put("error", "Android call audio is not ready yet. Try after answering.");
                } else {
                    JSONArray choices = new JSONArray();
                    choices.put("auto");
                    int supported = state.getSupportedRouteMask();
                    if ((supported & CallAudioState.ROUTE_SPEAKER) != 0) choices.put("speaker");
                    if ((supported & CallAudioState.ROUTE_EARPIECE) != 0) choices.put("phone");
                    if ((supported & CallAudioState.ROUTE_BLUETOOTH) != 0) choices.put("bluetooth");
                    result.put("route", routeName(state.getRoute())).put("supported", choices);
                }
            } catch (Exception ignored) {}
            MainActivity.emit("audio-route-state", result.toString());
        }
        /**
         * requested must be non-null. An unrecognised value leaves route at 0, so nothing changes
         * and only the current state is re-emitted.
         */
        void chooseRoute(String requested) {
            CallAudioState state = getCallAudioState();
            if (state == null) { emitRoute(); return; }
            // 0 matches none of the CallAudioState route bits, so it marks "no route chosen".
            int supported = state.getSupportedRouteMask(); int route = 0;
            if (requested.equals("speaker")) route = CallAudioState.ROUTE_SPEAKER;
            else if (requested.equals("phone")) route = CallAudioState.ROUTE_EARPIECE;
            else if (requested.equals("bluetooth")) route = CallAudioState.ROUTE_BLUETOOTH;
            else if (requested.equals("auto")) {
                // Prefer bluetooth, then wired headset, then earpiece, else speaker
                if ((supported & CallAudioState.ROUTE_BLUETOOTH) != 0) route = CallAudioState.ROUTE_BLUETOOTH;
                else if ((supported & CallAudioState.ROUTE_WIRED_HEADSET) != 0) route = CallAudioState.ROUTE_WIRED_HEADSET;
                else if ((supported & CallAudioState.ROUTE_EARPIECE) != 0) route = CallAudioState.ROUTE_EARPIECE;
                else route = CallAudioState.ROUTE_SPEAKER;
            }
            // For example, with a mask of earpiece and speaker, "auto" picks earpiece, and the
            // emitted route is "phone". A request for an unsupported route is skipped, and a
            // failure from setAudioRoute is ignored. Either way, the current state is reported
            // below.
            if (route != 0 && (supported & route) != 0) {
                try { setAudioRoute(route); } catch (Exception ignored) {}
            }
            emitRoute();
        }
    }
}
