package com.ralvatix.chat;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.ralvatix.chat.service.ReceiverChatMessageService;
import com.ralvatix.db.ChatDB;
import com.ralvatix.util.SharedPreferencesUtil;
import com.ralvatix.stub.BackendServer;

/**
 * The Android system's part for tests and the start command: the backend stand-in, the device's
 * position, the package's signing certificate, sounds that play, the app's chat service for
 * bindService and startService, a fresh AsyncTask executor, and an activity stack that starts
 * what the app starts, hands results back and lets the main looper and the clock run with real
 * time; on request the other services the app starts.
 */
public class AppHost {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> intents = new ArrayList<Intent>();
	private final List<Integer> requests = new ArrayList<Integer>();
	/** Every screen the app showed, in order. */
	public final List<Class<?>> shown = new ArrayList<Class<?>>();
	/** What the app handed to other apps (installer, share targets, camera, gallery ...), in order; a test answers one started for a result with receiveResult. */
	public final List<Intent> others = new ArrayList<Intent>();
	private Map<String, ServiceController<? extends Service>> services;
	private int startId;
	/** The app's chat service: bound by the main screen, started by the launcher. */
	public final ReceiverChatMessageService service;
	private int servicesStarted;

	public AppHost() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// a new process: the app's singletons that hold the Context of an earlier test start over
		try {
			java.lang.reflect.Field chatDB = ChatDB.class.getDeclaredField("mchatDB");
			chatDB.setAccessible(true);
			chatDB.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SharedPreferencesUtil.instance = null;
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.4170);
		here.setLatitude(39.9150);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// the app's own AsyncTasks, one after the other as in a new process: an earlier test's task
		// (a countdown of 60 s) does not hold them up
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		service = Robolectric.buildService(ReceiverChatMessageService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiverChatMessageService.class),
				service.onBind(null));
	}

	/** Starts the launcher, as tapping the app's icon does. */
	public AppHost launch() {
		push(Robolectric.buildActivity(StartActivity.class), new Intent(), -1);
		return this;
	}

	private void push(ActivityController<? extends Activity> controller, Intent intent, int request) {
		stack.add(controller);
		shown.add(controller.get().getClass());
		intents.add(intent);
		requests.add(request);
		controller.setup();
	}

	/** Also runs the services the app starts and stops, as the system does. */
	public AppHost withServices() {
		services = new HashMap<String, ServiceController<? extends Service>>();
		return this;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The top screen comes back into view, as it does when a screen it started closes (onPause, onResume). */
	public void resumeTop() {
		stack.get(stack.size() - 1).pause().resume();
	}

	/** Runs the app for about ms milliseconds. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until an activity of that class is on top; fails after timeout ms. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T runUntil(Class<T> screen, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!(screen.isInstance(top()) && !top().isFinishing())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + screen.getSimpleName() + ", on top: " + top().getClass().getSimpleName());
			}
			step();
		}
		return (T) top();
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
			int request = forResult != null && forResult.intent.filterEquals(started) ? forResult.requestCode : -1;
			if (started.getComponent() == null) {
				others.add(started);
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				push(Robolectric.buildActivity(screen, started), started, request);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		for (; servicesStarted < all.size(); servicesStarted++) {
			Intent intent = all.get(servicesStarted);
			if (intent.getComponent().getClassName().equals(ReceiverChatMessageService.class.getName())) {
				service.onStartCommand(intent, 0, servicesStarted);
			}
		}
		while (services != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(ReceiverChatMessageService.class.getName())) {
				continue;
			}
			ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
			if (service == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					service = Robolectric.buildService(type, started).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(started.getComponent().getClassName(), service);
			}
			service.withIntent(started).startCommand(0, ++startId);
		}
		while (services != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(started.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				stack.remove(i).pause().stop().destroy();
				Intent intent = intents.remove(i);
				int request = requests.remove(i);
				if (request < 0 && i > 0) {
					// started for a result from a background thread: its record can come after the start
					ShadowActivity.IntentForResult late = shadowOf(stack.get(i - 1).get()).getNextStartedActivityForResult();
					request = late != null && late.intent.filterEquals(intent) ? late.requestCode : -1;
				}
				if (request >= 0 && i > 0) {
					ShadowActivity finished = shadowOf(activity);
					shadowOf(stack.get(i - 1).get()).receiveResult(intent, finished.getResultCode(), finished.getResultIntent());
				}
			}
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
