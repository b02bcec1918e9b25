/*
 * Drives the app under Robolectric as a device would, so the tests and AppStart share one setup.
 * The constructor resets the broadcast bus, starts the local media servers and makes AsyncTasks
 * run inline. It also tells the shadowed MediaPlayer each source's length and registers binders
 * for the two bound services. After launch, pump loops: it creates any service waiting for a
 * start, idles the main looper, destroys bound services that nothing holds or started, and hands
 * the next started intent to its service. services holds one live instance per class and waiting
 * holds the controller prepared for the next one; only classes given to bind are ever torn down by
 * destroyUnbound.
 */
package com.sellerex.fatawi.ramadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShoutcastServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of a run, shared by the start (AppStart) and the tests: Robolectric stands in
 * for the device. It launches the app through its launcher intent, hands each intent the app
 * passes to startService / bindService to the service named in it (one instance a class, as the
 * system keeps it), destroys a service that nothing has started once its last client unbinds,
 * runs the IntentServices' queues and the AsyncTasks, tells the shadowed
 * MediaPlayer about the run's media, and serves the remote tracks and the live stream from this
 * machine (the addresses of the track arrays).
 */
final class Host {
	/**
	 * Served by the media server that startServers opens on port 8790; a path with no context
	 * there, such as RingtoneTest's none.wav, gets the server's 404.
	 */
	static final String REMOTE_TRACK = "http://127.0.0.1:8790/track2.wav";
	static final String LIVE_STREAM = "http://127.0.0.1:8791/stream";
	/**
	 * Length the media info provider reports for every playable source except LIVE_STREAM, so a
	 * playing track is done once advance has covered 1000 ms.
	 */
	static final int TRACK_MILLIS = 1000;
	/* A live stream plays on; an hour stands for it. */
	static final int STREAM_MILLIS = 3600000;
	/* Media the "device" can't decode; a test adds to it. */
	static final Set<DataSource> unplayable = new HashSet<>();
	/**
	 * Static, with stream, so one pair of servers serves every Host in the JVM; startServers
	 * checks only media to decide.
	 */
	static HttpServer media;
	static ShoutcastServer stream;

	/**
	 * services keys are the service classes; an entry is removed when its instance is destroyed,
	 * so running builds a fresh one on the next start or bind.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Set by each launch; a test drives the screen's lifecycle through it.
	 */
	ActivityController<Audio150752> controller;
	Audio150752 activity;
	/**
	 * One counter for all services, so each onStartCommand gets a distinct id that deliver can
	 * match against getStopSelfId.
	 */
	private int startId;
	/* Robolectric lists every bound intent among the started ones too: these are never started. */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/* The actions each bound service is bound with; a destroyed one's next instance waits in waiting. */
	private final Map<Class<? extends Service>, String[]> bindActions = new HashMap<>();
	/**
	 * Controllers built but not yet created; running takes one out and creates it, so the binder
	 * already handed out by bind belongs to that same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> waiting = new HashMap<>();
	/* Services started and not stopped by themselves since. */
	private final Set<Service> started = new HashSet<>();
	/**
	 * Compared by identity with the next queued intent, not by content.
	 */
	private Intent lastDelivered;
	private static final String PLAY = "com.sellerex.fatawi.ramadan.audio.action.PLAY";
	private static final String START = "com.sellerex.fatawi.ramadan.audio.action.START";

	Host() throws Exception {
		// Each run is a new process: the broadcast bus of an earlier run (a static singleton
		// that outlives Robolectric's reset) goes with it.
		final Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// The device's external storage is mounted (Robolectric starts with it removed).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Opens the servers on the first Host only; later Hosts reuse them.
		startServers();
		// unplayable is static, so a set left by an earlier test would otherwise make its sources
		// unplayable here too.
		unplayable.clear();
		// The background part of an AsyncTask runs on the thread that executes it; the result is
		// still posted to the main looper, which pump idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final DataSource live = DataSource.toDataSource(LIVE_STREAM);
		// An unplayable source gets no media info; LIVE_STREAM reports 3600000 ms and any other
		// source 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> unplayable.contains(source) ? null
			: new ShadowMediaPlayer.MediaInfo(source.equals(live) ? STREAM_MILLIS : TRACK_MILLIS, 0));
		// The services the app binds are running before the screen asks for them. Robolectric
		// matches a bind by the intent's action and component: the screen binds AudioService with
		// START (or with the PLAY it also starts) and AudioCacheService with no action.
		bind(AudioService.class, PLAY, START);
		bind(AudioCacheService.class, (String)null);
		// Creates both services now, so they already exist when the screen first binds.
		createWaiting();
	}

	/**
	 * A new instance of cls answers the next binds; it is created when first asked for.
	 */
	private void bind(final Class<? extends Service> cls, final String... actions) {
		// Kept so destroyUnbound can register the same actions again for a fresh instance.
		bindActions.put(cls, actions);
		final ServiceController<? extends Service> service = Robolectric.buildService(cls);
		waiting.put(cls, service);
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, cls);
			// onBind is called on the instance before its onCreate; Robolectric then answers every
			// bind that matches this intent's action and component with that binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.get().onBind(intent));
			// A PLAY intent is also started, so pump must still deliver it; the other actions only
			// bind, and pump skips their entries in the started list.
			if (!PLAY.equals(action)) {
				bindOnly.add(new Intent.FilterComparison(intent));
			}
		}
	}

	/**
	 * The media server (a plain HTTP server for the remote tracks) and the Shoutcast stand-in
	 * (stubs/) for the live stream, once per run.
	 */
	static synchronized void startServers() throws Exception {
		// synchronized with this null check, so two Hosts built at once still open each port only
		// once.
		if (media == null) {
			// Read relative to the working directory; these same bytes are served as track2.wav,
			// so RingtoneTest compares either track with this one file.
			final byte[] track = Files.readAllBytes(Paths.get("src/main/assets/track1.wav"));
			media = HttpServer.create(new InetSocketAddress("127.0.0.1", 8790), 0);
			media.createContext("/track2.wav", exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				// The length is sent up front, so the body must be exactly track.length bytes.
				exchange.sendResponseHeaders(200, track.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(track);
				}
			});
			media.start();
			stream = new ShoutcastServer(50, 128, "Ramadan evening lesson");
			// Port 8791 is the one named in LIVE_STREAM.
			stream.start(8791);
		}
	}

	/**
	 * Launches the screen as the launcher would, and runs until the app is quiet.
	 */
	Audio150752 launch() throws Exception {
		// Resolved through the manifest's launcher entry; the cast below holds only while that
		// entry names an Audio150752.
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		final Class<Audio150752> cls = (Class<Audio150752>)Class.forName(launcher.getComponent().getClassName());
		// A service destroyed by an earlier destroyUnbound is created again before the new screen
		// binds it.
		createWaiting();
		controller = Robolectric.buildActivity(cls, launcher).setup();
		activity = controller.get();
		pump();
		return activity;
	}

	/**
	 * The row of a track, laid out on a 480x800 screen.
	 */
	View row(final int position) {
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Lays the list out on a fixed 480x800 area so its rows are attached; a position that
		// falls outside that area gives null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.getLayoutManager().findViewByPosition(position);
	}

	/**
	 * The entry of a group in a row's context menu (as a long press builds it), or null when the
	 * menu doesn't offer it.
	 */
	MenuItem contextItem(final int position, final int group) {
		// Built the way a long press fills the menu; the first item whose group matches wins.
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Chooses a group in a row's context menu and runs until the app is quiet; false when the
	 * menu doesn't offer it.
	 */
	boolean chooseContextItem(final int position, final int group) throws Exception {
		final MenuItem item = contextItem(position, group);
		if (item == null) {
			return false;
		}
		// Calls the activity's handler directly, as the framework would once an item is picked.
		activity.onContextItemSelected(item);
		pump();
		return true;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> cls) {
		// null while no instance of cls is running, for example after an IntentService has stopped
		// itself.
		return (T)services.get(cls);
	}

	/**
	 * Runs the main looper, delivers every intent the app started to its service and waits for
	 * the IntentServices' workers, until nothing is left to do.
	 */
	void pump() throws Exception {
		// At most one started intent is delivered per round, so 200 rounds caps how many starts
		// one pump may serve before it gives up.
		for (int round = 0; round < 200; round++) {
			// A service waiting for its next bind or start is created before that is served.
			for (final Intent pending : shadowOf(app).getAllStartedServices()) {
				final Class<?> cls = Class.forName(pending.getComponent().getClassName());
				if (waiting.containsKey(cls)) {
					running(cls);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Runs after the looper, so unbinds and stopSelf calls made while it was idled count
			// before the next start is delivered.
			destroyUnbound();
			final Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			// The same intent started and then bound is one start.
			if (next != lastDelivered && !bindOnly.contains(new Intent.FilterComparison(next))) {
				deliver(next);
			}
			// Recorded even when the intent was skipped, so the identity check always compares
			// with the entry taken just before.
			lastDelivered = next;
		}
		throw new IllegalStateException("the app does not come to rest");
	}

	/**
	 * Lets the given time pass on the device (playback, timers), running what falls due.
	 */
	void advance(final int millis) throws Exception {
		// Moves the main looper's clock on and runs what falls due, such as playback completion,
		// before pump serves what that caused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/**
	 * The running instance of cls, created now when there is none.
	 */
	private Service running(final Class<?> cls) {
		Service service = services.get(cls);
		if (service == null) {
			final ServiceController<? extends Service> next = waiting.remove(cls);
			// Without a waiting controller, as after deliver has destroyed an IntentService, a new
			// controller is built and created.
			service = (next != null ? next : Robolectric.buildService(cls.asSubclass(Service.class))).create().get();
			services.put(cls, service);
		}
		return service;
	}

	private void createWaiting() {
		// Iterates a copy, because running removes each class from waiting.
		for (final Class<?> cls : new ArrayList<>(waiting.keySet())) {
			running(cls);
		}
	}

	/**
	 * Whether the service stopped itself since it was last asked (Robolectric's flag only rises).
	 */
	private static boolean stoppedSelf(final Service service) {
		final boolean stopped = shadowOf(service).isStoppedBySelf();
		// Clears Robolectric's flag so that the next check sees only a stopSelf made after this
		// one.
		ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
		return stopped;
	}

	/**
	 * As the system does: a bound service that is not started, nor about to be, is destroyed once
	 * no connection holds it any more; a new instance waits for the next bind.
	 */
	private void destroyUnbound() throws Exception {
		// Reads Robolectric's private record of live connections; an unbound connection is no
		// longer in it.
		final Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		final Set<Object> held = new HashSet<>();
		for (final ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			if (connected.containsKey(connection)) {
				// The binder leads back to its service, so held collects the instances that some
				// connection still keeps.
				held.add(((ServiceBinder<?>)ReflectionHelpers.getField(connected.get(connection), "binderForBindService")).serviceRef.get());
			}
		}
		// A class with a real start queued is about to be started, so it is kept even when nothing
		// holds it.
		final Set<Class<?>> starting = new HashSet<>();
		for (final Intent pending : shadowOf(app).getAllStartedServices()) {
			if (!bindOnly.contains(new Intent.FilterComparison(pending))) {
				starting.add(Class.forName(pending.getComponent().getClassName()));
			}
		}
		for (final Map.Entry<Class<? extends Service>, String[]> bound : new ArrayList<>(bindActions.entrySet())) {
			final Service service = services.get(bound.getKey());
			// A stopSelf since the last check ends the started state the service got from deliver.
			if (service != null && stoppedSelf(service)) {
				started.remove(service);
			}
			// Destroyed only when the service exists, is not started, has no start queued and no
			// connection holds it.
			if (service != null && !started.contains(service) && !starting.contains(bound.getKey()) && !held.contains(service)) {
				service.onDestroy();
				services.remove(bound.getKey());
				// Registers a fresh waiting instance for the same actions, so the next bind gets a
				// new service, as after a real destroy.
				bind(bound.getKey(), bound.getValue());
			}
		}
	}

	private void deliver(final Intent intent) throws Exception {
		final Class<?> cls = Class.forName(intent.getComponent().getClassName());
		final Service service = running(cls);
		final int id = ++startId;
		// A stop before this start no longer counts.
		stoppedSelf(service);
		// Counts as started until a later stopSelf, which stops destroyUnbound taking it down when
		// its clients unbind.
		started.add(service);
		service.onStartCommand(intent, 0, id);
		// For an IntentService, onStartCommand only queues the intent; idling its private worker
		// looper runs onHandleIntent now, on this thread.
		if (service instanceof IntentService) {
			final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			shadowOf((Looper)looper.get(service)).idle();
			// A service that stopped itself after its last start is destroyed; the next start
			// gets a new one, as on a device.
			if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == id) {
				service.onDestroy();
				services.remove(cls);
			}
		}
	}
}
