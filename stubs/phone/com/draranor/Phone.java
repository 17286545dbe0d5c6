/*
 * Stand-in for the phone around the app, on Robolectric (test class path only): its Bluetooth
 * radio, on and paired with the given devices; its external storage, mounted; and the part of the
 * system that starts the activities the app asks for, brings back the one below when the top one
 * finishes, delivers the back and home keys and locks the screen. Intents for other apps are only
 * kept.
 */
package com.draranor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class Phone {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** What the app asked other apps to show. */
	public final List<Intent> external = new ArrayList<Intent>();

	public Phone(BluetoothDevice... paired) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Taps the app's icon. */
	public Activity launch(Class<? extends Activity> launcher) {
		stack.add(Robolectric.buildActivity(launcher).setup());
		return run(0);
	}

	/** The activity on top, or null once the app has left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the main thread do what falls due within the given time, then follows the app's moves. */
	public Activity run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		for (boolean moved = true; moved;) {
			shadowOf(Looper.getMainLooper()).idle();
			moved = follow();
		}
		return top();
	}

	public Activity back() {
		// Calls onBackPressed directly, so onKeyDown, onKeyUp and dispatchKeyEvent overrides never
		// see the key, unlike Android.
		top().onBackPressed();
		return run(0);
	}

	/** Locks the screen and unlocks it: the top activity is paused and stopped, then comes back. */
	public Activity lock() {
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		return run(0);
	}

	/** The action bar's home button. */
	public Activity home() {
		shadowOf(top()).clickMenuItem(android.R.id.home);
		return run(0);
	}

	/** Starts the next activity that the app asked for, or ends the next one that finished. */
	private boolean follow() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent != null) {
			if (intent.getComponent() == null) {
				external.add(intent);
				return true;
			}
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			try {
				// Intent flags and launch modes are ignored: each start adds a new instance, where
				// Android may reuse or clear activities.
				stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			below.stop();
			return true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> finished = stack.get(i);
			if (finished.get().isFinishing()) {
				if (i == stack.size() - 1) {
					finished.pause();
					if (i > 0) {
						// Android would first deliver any onActivityResult to this activity; this
						// stub delivers none.
						stack.get(i - 1).restart().resume();
					}
					finished.stop();
				}
				finished.destroy();
				stack.remove(i);
				return true;
			}
		}
		return false;
	}
}
