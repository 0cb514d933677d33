package tech.tormevex.nexus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The app's start: the Nexus web app in one WebView, and the bridge ("NexusNative") through which
 * its page reaches the native calls, sign-in and sounds.
 */
public class MainActivity extends Activity {
    static volatile WeakReference<MainActivity> current = new WeakReference<>(null);
    WebView web;

    static Intent intent(Context context) { return new Intent(context, MainActivity.class); }

    /** Hands an event to the open page; with no open activity it is dropped. */
    static void emit(String event, String data) {
        MainActivity activity = current.get();
        if (activity != null) activity.runOnUiThread(() -> activity.web.evaluateJavascript("window.dispatchEvent(new CustomEvent('nexus-native',{detail:{event:" + JSONObject.quote(event) + ",data:" + JSONObject.quote(data) + "}}))", null));
    }

    void emitToken(String token) { emit("push-token", token); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "NexusNative");
        setContentView(web);
        current = new WeakReference<>(this);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }

    @Override protected void onDestroy() { if (current.get() == this) current = new WeakReference<>(null); web.destroy(); super.onDestroy(); }

    void open(Intent intent) {
        String path = intent.getStringExtra("path"), call = intent.getStringExtra("callId");
        boolean answer = intent.getBooleanExtra("answer", false);
        // The notification's Answer opens this directly: the service must know the call is being
        // answered, or the server's "accepted" would read as unanswered.
        if (answer) NexusCallService.command(this, "answering");
        if (call != null && !call.isEmpty()) path = "/app/calls/" + Uri.encode(call) + (answer ? "?answer=1" : "");
        // Only paths inside the app are opened; "//" would lead to another host.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) path = "/app";
        web.loadUrl(NativeApi.server(this) + path);
    }

    final class Bridge {
        @JavascriptInterface public boolean signIn(String auth) { return NativeStore.put(MainActivity.this, auth); }
        @JavascriptInterface public void signOut() { NativeStore.clear(MainActivity.this); }
        @JavascriptInterface public void command(String action) { NexusCallService.command(MainActivity.this, action); }
        @JavascriptInterface public void call(String id) { startForegroundService(new Intent(MainActivity.this, NexusCallService.class).setAction("outgoing").putExtra("id", id)); }
        // Without a call, a connection that Telecom never set up reports that audio is not ready.
        @JavascriptInterface public void route(String route) { NexusConnectionService.NexusConnection c = NexusCallService.connection; (c != null ? c : new NexusConnectionService.NexusConnection(MainActivity.this)).chooseRoute(route); }
        @JavascriptInterface public String diagnostics() { return NativeDiagnostics.read(MainActivity.this); }
        @JavascriptInterface public void ringtone(String uri) { NativeSounds.choose(MainActivity.this, uri); }
    }
}
