package com.ralvatix.chat;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.ralvatix.chat.service.ReceiverChatMessageService;
import com.ralvatix.db.ChatDB;
import com.ralvatix.util.SharedPreferencesUtil;
import com.ralvatix.stub.BackendServer;

/**
 * The Android system's part for tests and the start command: the backend stand-in, the device's
 * position, the package's signing certificate, sounds that play, the media store's scan, the app's
 * chat service for bindService and startService, a fresh queue for AsyncTask.execute, and an
 * activity stack that starts what the app starts (the screen below stops), hands results back,
 * brings the screen below back into view when the top one closes and lets the main looper and the
 * clock run with real time; on request the other services the app starts.
 */
public class AppHost {
	/**
	 * stack, intents and requests run in parallel: index i holds the same screen in each.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> intents = new ArrayList<Intent>();
	private final List<Integer> requests = new ArrayList<Integer>();
	/** Every screen the app showed, in order. */
	public final List<Class<?>> shown = new ArrayList<Class<?>>();
	/** What the app handed to other apps (installer, share targets, camera, gallery ...), in order; a test answers one started for a result with receiveResult. */
	public final List<Intent> others = new ArrayList<Intent>();
	private Map<String, ServiceController<? extends Service>> services;
	/**
	 * Start ids for the services run by withServices; they only grow.
	 */
	private int startId;
	/** The app's chat service: bound by the main screen, started by the launcher. */
	public final ReceiverChatMessageService service;
	/**
	 * How many entries of the started-services list, which only grows, have been handed to the
	 * chat service.
	 */
	private int servicesStarted;

	/**
	 * The device's media store, as far as starting the camera needs it: SDK 35 hands the camera's
	 * file:// output to it to scan, and the file stays where the camera writes it.
	 */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The scan answers with the path's own file uri, so the picture is read from where the
			// camera wrote it.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// Every item reports itself as a PNG image.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public AppHost() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// a new process: the app's singletons that hold the Context of an earlier test start over
		try {
			java.lang.reflect.Field chatDB = ChatDB.class.getDeclaredField("mchatDB");
			chatDB.setAccessible(true);
			chatDB.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SharedPreferencesUtil.instance = null;
		// The device's position unless a test sets another after building the host.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.4170);
		here.setLatitude(39.9150);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Gives the package one signature, so code that reads its signing certificate finds one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every sound lasts 1000 ms and is ready without delay.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// tasks started with execute() run one after the other on a queue of this process (an earlier
		// test's task does not hold them up); those on the pool run beside them
		AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor());
		// One instance per host; both bindService and startService reach it.
		service = Robolectric.buildService(ReceiverChatMessageService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiverChatMessageService.class),
				service.onBind(null));
	}

	/** Starts the launcher, as tapping the app's icon does. */
	public AppHost launch() {
		// -1 marks a screen not started for a result.
		push(Robolectric.buildActivity(StartActivity.class), new Intent(), -1);
		return this;
	}

	private void push(ActivityController<? extends Activity> controller, Intent intent, int request) {
		// Keeps the system's order: the old top pauses, the new screen is set up, and only then
		// the old one stops.
		ActivityController<? extends Activity> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (caller != null) {
			caller.pause();
		}
		stack.add(controller);
		shown.add(controller.get().getClass());
		intents.add(intent);
		requests.add(request);
		controller.setup();
		if (caller != null) {
			caller.stop();
		}
	}

	/** Also runs the services the app starts and stops, as the system does. */
	public AppHost withServices() {
		services = new HashMap<String, ServiceController<? extends Service>>();
		return this;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the app for about ms milliseconds. */
	public void run(long ms) {
		// At least one step runs, even for 0 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until an activity of that class is on top; fails after timeout ms. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T runUntil(Class<T> screen, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		// A finishing top does not count; the next step removes it.
		while (!(screen.isInstance(top()) && !top().isFinishing())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + screen.getSimpleName() + ", on top: " + top().getClass().getSimpleName());
			}
			step();
		}
		return (T) top();
	}

	private void step() {
		// Each step moves the main looper's clock by 20 ms. The sleep below moves real time by
		// about as much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// a screen that starts another and finishes itself from a background thread does so in that
		// order: the starts are taken after the finished screens are seen, before they are dropped
		List<Activity> finished = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> screen : stack) {
			if (screen.get().isFinishing()) {
				finished.add(screen.get());
			}
		}
		Intent started;
		// After a push, top() is the new screen, so a start it makes at once counts it as the
		// caller.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
			// A start's for-result record must be for the same intent; otherwise the screen gets
			// no result.
			int request = forResult != null && forResult.intent.filterEquals(started) ? forResult.requestCode : -1;
			// An intent with no component goes to another app and is only recorded.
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
		// Only entries added since the last step are handed on. Each one's index is its start id.
		for (; servicesStarted < all.size(); servicesStarted++) {
			Intent intent = all.get(servicesStarted);
			if (intent.getComponent().getClassName().equals(ReceiverChatMessageService.class.getName())) {
				service.onStartCommand(intent, 0, servicesStarted);
			}
		}
		// The chat service was handled above, so a second instance is never built for it.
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
			// One counter serves all services, so start ids never repeat.
			service.withIntent(started).startCommand(0, ++startId);
		}
		while (services != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			// A stopped service is forgotten, so a later start builds it again.
			ServiceController<? extends Service> service = services.remove(started.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		// Walking from the top down means a removal never shifts an index still to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (finished.contains(activity)) {
				// only the top screen is in view; those below it were stopped when it started
				boolean top = i == stack.size() - 1;
				ActivityController<? extends Activity> closing = stack.remove(i);
				if (top) {
					closing.pause();
				}
				Intent intent = intents.remove(i);
				int request = requests.remove(i);
				if (request < 0 && i > 0) {
					// started for a result from a background thread: its record can come after the start
					ShadowActivity.IntentForResult late = shadowOf(stack.get(i - 1).get()).getNextStartedActivityForResult();
					request = late != null && late.intent.filterEquals(intent) ? late.requestCode : -1;
				}
				if (request >= 0 && i > 0) {
					ShadowActivity closed = shadowOf(activity);
					shadowOf(stack.get(i - 1).get()).receiveResult(intent, closed.getResultCode(), closed.getResultIntent());
				}
				// the screen under it comes back into view, after it has its result
				if (top && i > 0 && !stack.get(i - 1).get().isFinishing()) {
					// The screen below restarts before it resumes, as a stopped screen does.
					stack.get(i - 1).restart().resume();
				}
				if (top) {
					// The closing screen stops only after the one below is back in view.
					closing.stop();
				}
				closing.destroy();
			}
		}
		try {
			// Real time passes, so background threads such as backend calls move ahead between
			// steps.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
