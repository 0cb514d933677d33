package tech.tormevex.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.NexusServer;

/**
 * The app's start, not a test: Robolectric is the host. It starts the stub server (port from
 * -Dport, else any free one) and the keystore stand-in, points the server setting at the stub and
 * launches the manifest's launcher activity. Run: mvn -q test -Dtest=NexusStart
 */
@RunWith(RobolectricTestRunner.class)
public class NexusStart {
    @Test public void start() throws Exception {
        NexusServer server = NexusServer.start(Integer.getInteger("port", 0));
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("native-call", 0).edit().putString("server", server.url()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Nexus started: " + activity.getTitle() + " loaded " + shadowOf(activity.web).getLastLoadedUrl());
        server.stop();
    }
}
