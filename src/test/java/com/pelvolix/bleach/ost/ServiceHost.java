/*
 * start queues an intent and pumps. pump idles the main looper, hands every queued start to a
 * living or newly created service with a rising start id, and destroys services that stopped
 * themselves, repeating until a pass does nothing. waitFor and await poll with pump until a
 * condition or a broadcast appears, and fail after 30 seconds. The taken set makes each broadcast
 * come out of await only once.
 */
package com.pelvolix.bleach.ost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Test helper that does for services what Android does and Robolectric leaves out: each intent
 * given to startService is parcelled, as it is on its way through the system, and handed to the
 * one living instance of its service, created on first use; a service that stopped itself is
 * destroyed; the main looper is idled so that broadcasts and AsyncTask results arrive.
 */
final class ServiceHost {

	/**
	 * Prefix of the service's actions and broadcasts; cacheIntent appends "action." and the action
	 * name.
	 */
	static final String CACHE = "com.pelvolix.bleach.ost.AudioCache.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, with one controller per service class, removed once that service is
	 * destroyed.
	 */
	private final Map<String, ServiceController<Service>> living = new HashMap<>();
	/**
	 * The last start id handed to each class, compared against the id a service passes to
	 * stopSelf. It is never reset, so ids keep rising across restarts.
	 */
	private final Map<String, Integer> lastStartId = new HashMap<>();
	/**
	 * Intent does not override equals, so this set tells broadcasts apart by identity.
	 */
	private final Set<Intent> taken = new HashSet<>();

	static Intent cacheIntent(String action) {
		return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class).setAction(CACHE + "action." + action);
	}

	void start(Intent intent) {
		app.startService(intent);
		pump();
	}

	<T extends Service> T service(Class<T> type) {
		// Throws a NullPointerException when no service of that type is living.
		return type.cast(living.get(type.getName()).get());
	}

	IBinder bind(Class<? extends Service> type, Intent intent) {
		// Calls onBind directly, with no ServiceConnection, so the binder comes back at once.
		return service(type).onBind(intent);
	}

	/** Stops a service as stopService does. */
	void stop(Class<? extends Service> type) {
		// Removed from living first, so that a later start creates a fresh instance.
		living.remove(type.getName()).destroy();
		pump();
	}

	/** Delivers started intents, reaps stopped services and idles until nothing more happens. */
	void pump() {
		boolean busy;
		do {
			// Idles first, so that broadcasts and AsyncTask results posted earlier run and may
			// queue more starts.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// busy becomes true after each delivered intent, which forces another pass.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				deliver(intent);
			}
			for (Iterator<Map.Entry<String, ServiceController<Service>>> it = living.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, ServiceController<Service>> entry = it.next();
				ShadowService shadow = shadowOf(entry.getValue().get());
				// Android stops the service on stopSelf(), or on stopSelf(id) for the latest start.
				if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(entry.getKey()))) {
					it.remove();
					// Destroying can send broadcasts or start services, so the outer loop runs
					// again.
					entry.getValue().destroy();
					busy = true;
				}
			}
		} while (busy);
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		Parcel parcel = Parcel.obtain();
		// The service gets a rebuilt copy, so it never shares Parcelable extras with the test by
		// reference.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		String name = copy.getComponent().getClassName();
		ServiceController<Service> controller = living.get(name);
		if (controller == null) {
			try {
				// Created on first delivery, with the copy as its intent.
				controller = Robolectric.buildService((Class<Service>) Class.forName(name), copy).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			living.put(name, controller);
		}
		// Extras are unparcelled lazily, so the service's class loader is needed for app types
		// such as AudioCacheMap.
		copy.setExtrasClassLoader(controller.get().getClassLoader());
		// merge starts the count at 1 and adds 1 per start, giving ids 1, 2, 3 and so on for each
		// class.
		controller.withIntent(copy).startCommand(0, lastStartId.merge(name, 1, Integer::sum));
	}

	void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		// Pumps before every check, so a condition met by pending work passes without sleeping.
		for (pump(); !done.getAsBoolean(); pump()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	/** Waits for the next broadcast of the action that no earlier call returned. */
	Intent await(String action) {
		Intent[] found = new Intent[1];
		waitFor(action, () -> {
			for (Intent intent : sent(action)) {
				// add returns false for a broadcast that was already returned, so two awaits of
				// one action yield two different broadcasts, oldest first.
				if (taken.add(intent)) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		// Never null, because waitFor returns only after the check has stored a broadcast.
		return found[0];
	}
}
