/*
 * Runs a single Nexus call, incoming or outgoing, as a foreground service. A start intent carrying
 * a UUID-shaped id puts up a setup notification, polls the server every two seconds on one network
 * thread through check, and arms a main-thread deadline timer. Once the server confirms the call,
 * it is handed to Telecom. Ringing or vibration and a call-style notification follow when Telecom
 * sends "show" or Telecom cannot be used. Later actions, such as answering, active, silence,
 * decline and end, arrive through command and change the shared static and per-instance state,
 * which is only mutated on the main thread. finish tears everything down once.
 */
package tech.tormevex.nexus;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NexusCallService extends Service {
	/**
	 * When postCallNotification moves the service onto NOTIFICATION, it cancels the
	 * SETUP_NOTIFICATION that was shown first.
	 */
	static final int NOTIFICATION = 99124, SETUP_NOTIFICATION = 99123;
	static volatile NexusConnectionService.NexusConnection connection;
	/**
	 * An empty string means no call. onStartCommand uses it to refuse a second call, and finish
	 * and onDestroy reset it.
	 */
	static volatile String callId = "";
	static volatile JSONObject info;
	static volatile String callerName = "Nexus player";
	static volatile boolean active = false;
	Ringtone ringtone;
	Vibrator vibrator;
	PowerManager.WakeLock wakeLock;
	final Handler main = new Handler(Looper.getMainLooper());
	final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Both are epoch milliseconds. deadline ends an unanswered call and can be moved by server
	 * replies; setupDeadline bounds how long an "accepted" status is tolerated before the call
	 * turns active.
	 */
	long deadline = 0, setupDeadline = 0;
	final RingingAcknowledgement ringAck = new RingingAcknowledgement();
	/**
	 * Once true, later notifications are built with setOnlyAlertOnce, so only the first incoming
	 * notification alerts.
	 */
	boolean incomingUiPosted = false;
	/**
	 * Set by Telecom's "show" request or when Telecom fails; check only re-rings when it is true.
	 */
	boolean uiAllowed = false;
	boolean stopped = false, reported = false, answering = false, incoming = true, silenced = false;

	public IBinder onBind(Intent intent) { return null; }

	/**
	 * Any exception from startService, for example a refused background start, is dropped and the
	 * action is not delivered.
	 */
	static void command(Context context, String action) {
		try { context.startService(new Intent(context, NexusCallService.class).setAction(action)); } catch (Exception ignored) {}
	}

	static void fallback(Context context, String id) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("nexus_calls_fallback", "Incoming Nexus calls", NotificationManager.IMPORTANCE_HIGH));
		// Request code 1 keeps this PendingIntent apart from the service's own codes 2–6. The
		// notification reuses the NOTIFICATION id, so it and the service's call notification
		// replace each other.
		PendingIntent open = PendingIntent.getActivity(context, 1, MainActivity.intent(context).putExtra("callId", id),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			manager.notify(NOTIFICATION, new Notification.Builder(context, "nexus_calls_fallback").setSmallIcon(R.drawable.ic_call)
				.setContentTitle("Incoming Nexus call").setContentText("Open Nexus to answer")
				.setContentIntent(open).setAutoCancel(true).build());
		} catch (SecurityException ignored) {}
	}

	static void answer(Context context) {
		// The service is told first, so ringing stops and setupDeadline is extended before
		// MainActivity opens with answer=true. NEW_TASK is needed to start an activity from a
		// non-activity context.
		command(context, "answering");
		context.startActivity(MainActivity.intent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra("callId", callId).putExtra("answer", true));
	}

	@Override public void onCreate() {
		super.onCreate();
		try {
			wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HollowNexus:IncomingSetup");
			// Without reference counting, one release frees the lock however often it was
			// acquired. The 60-second timeout ends it even if no call becomes active.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60000);
		} catch (Exception ignored) {}
		NotificationManager manager = getSystemService(NotificationManager.class);
		NotificationChannel channel = new NotificationChannel("nexus_native_calls_v1", "Nexus incoming calls", NotificationManager.IMPORTANCE_HIGH);
		// The call channel has no sound or vibration because showRing drives the ringtone and
		// vibrator itself.
		channel.setSound(null, null); channel.enableVibration(false); manager.createNotificationChannel(channel);
		NotificationChannel setup = new NotificationChannel("nexus_call_setup", "Nexus call connection", NotificationManager.IMPORTANCE_LOW);
		setup.setSound(null, null);
		manager.createNotificationChannel(setup);
		try {
			// If registration fails, the call still proceeds; check later falls back to the
			// notification path when Telecom rejects it.
			NexusConnectionService.register(this);
		} catch (Exception ignored) {
			NativeDiagnostics.record(this, "Android call account registration failed.");
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) { stopSelf(); return START_NOT_STICKY; }
		String action = intent.getAction();
		if ("incoming".equals(action) || "outgoing".equals(action)) {
			incoming = "incoming".equals(action);
			String requested = intent.getStringExtra("id");
			// The id must be exactly 36 characters of lowercase hex and hyphens, the shape of a
			// UUID, or the service stops.
			if (requested == null || !requested.matches("[a-f0-9-]{36}")) { stopSelf(); return START_NOT_STICKY; }
			// Only one call at a time; a different incoming id is declined.
			if (!callId.isEmpty() && !callId.equals(requested)) {
				network.execute(() -> NativeApi.post(this, "decline", requested));
				return START_NOT_STICKY;
			}
			// A repeated start for the same id is ignored, so polling and the timer are never
			// armed twice.
			if (callId.equals(requested)) return START_NOT_STICKY;
			callId = requested;
			active = false;
			NativeDiagnostics.record(this, incoming ? "Incoming call service started; verifying call." : "Outgoing call service started.");
			// Without an expiresAt extra, the call expires 45 seconds from now.
			deadline = intent.getLongExtra("expiresAt", System.currentTimeMillis() + 45000);
			setupDeadline = System.currentTimeMillis() + 45000;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(SETUP_NOTIFICATION, setupNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
			else startForeground(SETUP_NOTIFICATION, setupNotification());
			// Fixed delay means each poll starts two seconds after the previous one returns, so
			// slow requests never overlap.
			network.scheduleWithFixedDelay(this::check, 0, 2, TimeUnit.SECONDS);
			// Ends the call at the deadline unless it became active; when server replies moved the
			// deadline later, it waits again for the time left. finish clears this callback along
			// with all main-thread messages.
			main.postDelayed(new Runnable() { public void run() {
				if (active) return;
				long left = deadline - System.currentTimeMillis();
				if (left > 0) main.postDelayed(this, left); else finish(false);
			} }, Math.max(0, deadline - System.currentTimeMillis()));
			return START_NOT_STICKY;
		}
		// Any other action with no call in progress just stops the service.
		if (callId.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
		if ("silence".equals(action)) { silenced = true; stopRing(); }
		else if ("unmute".equals(action)) { silenced = false; }
		else if ("show".equals(action)) { uiAllowed = true; NativeDiagnostics.record(this, "Telecom requested incoming call UI."); }
		else if ("answering".equals(action)) { answering = true; setupDeadline = System.currentTimeMillis() + 30000; NativeDiagnostics.record(this, "Answer pressed; opening call."); stopRing(); postCallNotification(false); return START_NOT_STICKY; }
		else if ("active".equals(action)) { active = true; releaseWake(); NativeDiagnostics.record(this, "Call accepted."); stopRing(); if (connection != null) { connection.setActive(); } postCallNotification(true); return START_NOT_STICKY; }
		else if ("decline".equals(action) || "end".equals(action)) { String id = callId; network.execute(() -> NativeApi.post(this, action, id)); finish(true); return START_NOT_STICKY; }
		// Only "unmute" and "show" fall through to showRing; "silence" ends here.
		if (!"unmute".equals(action) && !"show".equals(action)) return START_NOT_STICKY;
		showRing(); return START_NOT_STICKY;
	}

	// Polls the server for the call state and hands the call to Telecom once verified.
	void check() {
		// Runs on the network thread. Once finish sets stopped, scheduled runs return at once.
		if (stopped || callId.isEmpty()) return;
		// The snapshot lets the main-thread block discard a reply that arrives after the call has
		// changed.
		String id = callId;
		JSONObject data = NativeApi.get(this, id);
		// A failed fetch ends the call only when it is not active and the deadline has passed;
		// finish is posted so it runs on the main thread.
		if (data == null) { if (!active && System.currentTimeMillis() > deadline) main.post(() -> finish(false)); return; }
		main.post(() -> {
			if (stopped || !callId.equals(id)) return;
			String status = data.optString("status");
			// Any status other than "ringing" or "accepted" counts as ended: MainActivity is told,
			// and the call finishes as a remote disconnect.
			if (!status.equals("ringing") && !status.equals("accepted")) { MainActivity.emit("ended", id); finish(false); return; }
			info = data;
			NativeDiagnostics.record(this, "Call verified: " + status);
			callerName = data.optString("name", "Nexus player");
			// A later expiresAt from the server pushes the deadline back, and the timer armed in
			// onStartCommand waits again.
			deadline = data.optLong("expiresAt", deadline);
			if (status.equals("accepted")) {
				// Example: answer pressed at t gives setupDeadline t+30 s. "accepted" at t+5 s
				// only stops ringing, but "accepted" at t+31 s with no "active" action ends the
				// call.
				if (active || ((!incoming || answering) && System.currentTimeMillis() <= setupDeadline)) stopRing();
				else { MainActivity.emit("ended", id); finish(false); }
				return;
			}
			// A direction that differs from this service's, or an incoming call whose alerts flag
			// is false, ends the call.
			if (data.optBoolean("incoming") != incoming || (incoming && !data.optBoolean("alerts"))) { finish(false); return; }
			// Later polls call showRing again, which resumes ringing or retries the ringing
			// confirmation.
			if (reported && uiAllowed && !active && !silenced) showRing();
			if (reported) return;
			// Set before calling Telecom, so the call is reported at most once even if Telecom
			// throws.
			reported = true;
			Bundle extras = new Bundle();
			extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse("nexus:" + id));
			try {
				TelecomManager telecom = getSystemService(TelecomManager.class);
				// Incoming calls go through addNewIncomingCall. Outgoing calls go through
				// placeCall with the account handle in the extras and the "nexus:<id>" address.
				if (incoming) telecom.addNewIncomingCall(NexusConnectionService.handle(this), extras);
				else { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, NexusConnectionService.handle(this)); telecom.placeCall(Uri.parse("nexus:" + id), extras); }
			} catch (SecurityException ignored) {
				NativeDiagnostics.record(this, "Telecom registration unavailable; using call notification.");
				// For incoming calls, uiAllowed is forced so polls keep ringing without Telecom;
				// outgoing calls only record the failure.
				if (incoming) { uiAllowed = true; showRing(); }
			} catch (Exception ignored) {
				NativeDiagnostics.record(this, "Telecom connection unavailable; using call notification.");
				if (incoming) { uiAllowed = true; showRing(); }
			}
		});
	}

	void showRing() {
		// Ringing needs verified server info, an incoming unanswered and unsilenced call, and time
		// before the deadline.
		if (stopped || info == null || active || silenced || !incoming || callId.isEmpty() || System.currentTimeMillis() > deadline) return;
		if (!incomingUiPosted) postCallNotification(false);
		// If already playing, it only re-announces ownership and retries the server confirmation.
		if (ringtone != null && ringtone.isPlaying()) { ringOwner(true); acknowledgeAlert(); return; }
		// A ringtone that exists but stopped playing is discarded and built again below.
		if (ringtone != null) { ringtone.stop(); ringtone = null; }
		if (ringtone != null) return;
		try {
			AudioManager audio = getSystemService(AudioManager.class);
			NotificationManager manager = getSystemService(NotificationManager.class);
			NotificationChannel callChannel = manager.getNotificationChannel("nexus_native_calls_v1");
			// Each blocked case records why and still emits owned=true, but returns without sound
			// or a server confirmation.
			if (!manager.areNotificationsEnabled() || callChannel == null || callChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				NativeDiagnostics.record(this, "Incoming ringtone blocked: notifications disabled.");
				ringOwner(true);
				return;
			}
			// Any interruption filter other than ALL, such as priority-only or none, counts as Do
			// not disturb.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
				NativeDiagnostics.record(this, "Incoming ringtone silenced by phone silent mode or Do not disturb.");
				ringOwner(true);
				return;
			}
			if (audio.getStreamVolume(AudioManager.STREAM_RING) == 0 && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				NativeDiagnostics.record(this, "Incoming ringtone blocked: phone ring volume is zero.");
				ringOwner(true);
				return;
			}
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				// The null check starts vibration only once. The vibrator stays assigned even
				// without hardware, so later calls do not retry until stopRing clears it.
				if (vibrator == null) {
					vibrator = getSystemService(Vibrator.class);
					if (vibrator != null && vibrator.hasVibrator()) {
						NativeDiagnostics.record(this, "Incoming vibration started.");
						ringOwner(true);
						// Pattern: wait 0, buzz 400 ms, pause 150, buzz 400, pause 150. Repeat
						// index 0 loops it until stopRing cancels.
						vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 400, 150, 400, 150}, 0));
						acknowledgeAlert();
					}
				}
				return;
			}
			ringtone = NativeSounds.ringtone(this);
			// A null ringtone is thrown into the catch, which records the failure and emits
			// owned=false.
			if (ringtone == null) throw new IllegalStateException("No playable ringtone");
			ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			// Looping exists only from Android P; on older versions the ringtone plays once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
			ringtone.play();
			// Fall back to the system default ringtone if the chosen one did not start.
			if (!ringtone.isPlaying()) {
				ringtone.stop();
				ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
				if (ringtone != null) {
					ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
					ringtone.play();
				}
			}
			// Ownership and the server confirmation are reported only when a ringtone is actually
			// playing.
			if (ringtone != null && ringtone.isPlaying()) { ringOwner(true); NativeDiagnostics.record(this, "Incoming ringtone playing."); acknowledgeAlert(); }
		} catch (Exception ignored) {
			NativeDiagnostics.record(this, "Incoming ringtone failed; check ringtone test in Calls.");
			ringtone = null; ringOwner(false);
		}
	}

	void acknowledgeAlert() {
		// Confirmation is sent only for an incoming call the server last reported as "ringing",
		// not yet answered or active, and before the deadline.
		if (stopped || active || answering || !incoming || info == null || !info.optString("status").equals("ringing") || System.currentTimeMillis() >= deadline) return;
		String id = callId;
		// When ringAck.begin refuses the id, no request is sent.
		if (!ringAck.begin(id)) return;
		// The post runs on the network thread; its result is handled on the main thread, where
		// call state lives.
		network.execute(() -> {
			JSONObject result = NativeApi.post(this, "ringing", id);
			main.post(() -> {
				if (stopped || !callId.equals(id)) return;
				boolean acknowledged = result != null && result.optBoolean("ok");
				// On failure it retries after 2 s. Each retry re-checks the guards, so retries
				// stop at answer, activation, the deadline or finish, which removes pending
				// callbacks.
				ringAck.complete(id, acknowledged);
				if (acknowledged) NativeDiagnostics.record(this, "Ringing confirmation delivered.");
				else main.postDelayed(this::acknowledgeAlert, 2000);
			});
		});
	}

	void ringOwner(boolean owned) {
		// Tells MainActivity with {"id", "owned"} whether this service currently holds the ringing
		// alert; JSON errors are ignored.
		try { MainActivity.emit("ringing-state", new JSONObject().put("id", callId).put("owned", owned).toString()); } catch (Exception ignored) {}
	}

	/**
	 * isHeld is checked because the timed lock may already have expired, and releasing an unheld
	 * lock throws.
	 */
	void releaseWake() { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }

	void stopRing() {
		// Always emits owned=false, even when nothing was playing. Clearing both fields lets a
		// later showRing start fresh.
		ringOwner(false);
		if (vibrator != null) { vibrator.cancel(); vibrator = null; }
		if (ringtone != null) { ringtone.stop(); ringtone = null; }
	}

	Notification setupNotification() {
		// Request code 6 keeps this PendingIntent separate from the others, so FLAG_UPDATE_CURRENT
		// does not overwrite their extras.
		PendingIntent open = PendingIntent.getActivity(this, 6, MainActivity.intent(this).putExtra("callId", callId),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, "nexus_call_setup").setSmallIcon(R.drawable.ic_call)
			.setContentTitle("Hollow Nexus").setContentText(incoming ? "Checking incoming call…" : "Connecting call…")
			.setOngoing(true).setContentIntent(open).build();
	}

	void postCallNotification(boolean ongoing) {
		Notification note = notification(ongoing);
		// Calling startForeground with a new id moves the service onto the call notification; the
		// setup notification is then cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
		else startForeground(NOTIFICATION, note);
		getSystemService(NotificationManager.class).cancel(SETUP_NOTIFICATION);
		// notification() is built before the flag is set, so the first incoming notification
		// alerts and later rebuilds use setOnlyAlertOnce.
		if (!ongoing && !incomingUiPosted) {
			incomingUiPosted = true;
			NativeDiagnostics.record(this, "Incoming call notification posted with first visual alert.");
		}
	}

	PendingIntent incomingScreenIntent() {
		Intent intent = new Intent(this, IncomingCallActivity.class).putExtra("callId", callId)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		ActivityOptions options = null;
		// From Android 14 the creator must opt into background activity starts for the full-screen
		// intent to launch IncomingCallActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			options = ActivityOptions.makeBasic();
			options.setPendingIntentCreatorBackgroundActivityStartMode(
				ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
		}
		return PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
			options == null ? null : options.toBundle());
	}

	Notification notification(boolean ongoing) {
		PendingIntent open = PendingIntent.getActivity(this, 2, MainActivity.intent(this).putExtra("callId", callId),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent answer = PendingIntent.getActivity(this, 3, MainActivity.intent(this).putExtra("callId", callId).putExtra("answer", true),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Distinct request codes 2, 3 and 4 keep the three PendingIntents separate. The end button
		// sends "end" during a call and "decline" while ringing, and both reach onStartCommand.
		PendingIntent end = PendingIntent.getService(this, 4, new Intent(this, NexusCallService.class).setAction(ongoing ? "end" : "decline"),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(this, "nexus_native_calls_v1").setSmallIcon(R.drawable.ic_call)
			.setContentTitle(callerName).setContentText(ongoing ? "Nexus call in progress" : "Incoming Nexus call")
			.setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(ongoing || incomingUiPosted);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		// From Android S, CallStyle supplies the answer and decline buttons; older versions get
		// plain actions instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Person caller = new Person.Builder().setName(callerName).setImportant(true).build();
			builder.setStyle(ongoing ? Notification.CallStyle.forOngoingCall(caller, end)
				: Notification.CallStyle.forIncomingCall(caller, end, answer));
		} else {
			builder.addAction(new Notification.Action.Builder(null, ongoing ? "End" : "Decline", end).build());
			if (!ongoing) builder.addAction(new Notification.Action.Builder(null, "Answer", answer).build());
		}
		// Full-screen UI is offered only for an incoming call with server info, and from Android
		// 14 only when the app may use full-screen intents.
		if (!ongoing && info != null) {
			PendingIntent fullScreen = incomingScreenIntent();
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) builder.setFullScreenIntent(fullScreen, true);
		}
		return builder.build();
	}

	void finish(boolean local) {
		// Guarded by stopped so teardown runs once; local picks a LOCAL rather than REMOTE
		// disconnect cause.
		if (stopped) return;
		stopped = true;
		releaseWake();
		// Clearing all main-thread messages removes the deadline timer, pending acknowledgement
		// retries and queued poll results.
		stopRing(); main.removeCallbacksAndMessages(null);
		if (connection != null) { connection.setDisconnected(new DisconnectCause(local ? DisconnectCause.LOCAL : DisconnectCause.REMOTE)); connection.destroy(); connection = null; }
		getSystemService(NotificationManager.class).cancel(NOTIFICATION);
		getSystemService(NotificationManager.class).cancel(SETUP_NOTIFICATION);
		// Resetting the static state lets the next start intent be accepted. The poll executor
		// keeps running until onDestroy, but check returns at once.
		callId = ""; info = null; active = false;
		stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
	}

	@Override public void onDestroy() {
		// Repeats the teardown for a service destroyed without finish, and shuts down the network
		// thread.
		getSystemService(NotificationManager.class).cancel(NOTIFICATION);
		getSystemService(NotificationManager.class).cancel(SETUP_NOTIFICATION);
		releaseWake();
		if (connection != null) { connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL)); connection.destroy(); connection = null; }
		stopRing(); main.removeCallbacksAndMessages(null); network.shutdown(); callId = ""; info = null; active = false; super.onDestroy();
	}
}
