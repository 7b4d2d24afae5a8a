package com.ralvatix.chat;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.ralvatix.chat.service.ReceiverChatMessageService;
import com.ralvatix.stub.BackendServer;

/**
 * The Android system's part for tests and the start command: the backend stand-in, the device's
 * position, the package's signing certificate, sounds that play, the app's chat service for
 * bindService, and an activity stack that starts what the app starts, hands results back and
 * lets the main looper and the clock run with real time.
 */
public class AppHost {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> intents = new ArrayList<Intent>();
	private final List<Integer> requests = new ArrayList<Integer>();
	/** Every screen the app showed, in order. */
	public final List<Class<?>> shown = new ArrayList<Class<?>>();
	/** Intents for other apps (a share, a chooser): nothing here handles them. */
	public final List<Intent> outside = new ArrayList<Intent>();

	public AppHost() {
		BackendServer.start();
		// a new process: its AsyncTasks do not queue behind those an earlier test left running
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		Application app = RuntimeEnvironment.getApplication();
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
		ReceiverChatMessageService service = Robolectric.buildService(ReceiverChatMessageService.class).create().get();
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

	public Activity top() {
		return stack.get(stack.size() - 1).get();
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
			if (started.getComponent() == null) {
				outside.add(started);
				continue;
			}
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
			int request = forResult != null && forResult.intent.filterEquals(started) ? forResult.requestCode : -1;
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				push(Robolectric.buildActivity(screen, started), started, request);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				stack.remove(i).pause().stop().destroy();
				Intent intent = intents.remove(i);
				int request = requests.remove(i);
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
